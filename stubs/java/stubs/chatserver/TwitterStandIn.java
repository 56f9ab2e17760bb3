/*
 * Stand-in for Twitter's OAuth sign-in and status service, which is not rebuilt here. It serves
 * twitter4j on api.twitter.com (pointed at this machine by stubs/hosts and, for http, by the
 * twitter4j.* settings in the pom): every request token is authorized, every verifier accepted,
 * and each status posted is kept in getTweets().
 */
package stubs.chatserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class TwitterStandIn {

	private static final List<String> tweets = Collections.synchronizedList(new ArrayList<String>());
	private String callback = "";

	public static List<String> getTweets() {
		return tweets;
	}

	String handle(HttpExchange exchange, String path, String body) throws IOException {
		if (path.equals("/oauth/request_token")) {
			String oauth = exchange.getRequestHeaders().getFirst("Authorization") + "," + body;
			callback = URLDecoder.decode(oauth.replaceAll("(?s).*oauth_callback=\"?([^\"&,]*).*", "$1"), "UTF-8");
			return "oauth_token=" + UUID.randomUUID() + "&oauth_token_secret=request-secret&oauth_callback_confirmed=true";
		}
		if (path.equals("/oauth/authorize")) {
			exchange.getResponseHeaders().set("Location", callback + "?" + exchange.getRequestURI().getRawQuery() + "&oauth_verifier=verified");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
			return "";
		}
		if (path.equals("/oauth/access_token"))
			return "oauth_token=" + UUID.randomUUID() + "&oauth_token_secret=access-secret&user_id=1&screen_name=ixbebex";
		if (path.equals("/1.1/statuses/update.json")) {
			String status = URLDecoder.decode(body.replaceAll(".*status=([^&]*).*", "$1"), "UTF-8");
			tweets.add(status);
			return "{\"id\":" + tweets.size() + ",\"text\":\"" + status.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
		}
		return null;
	}
}
