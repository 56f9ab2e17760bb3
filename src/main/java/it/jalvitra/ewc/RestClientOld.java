/*
 * Connects the app to a remote REST backend and to public map geocoding and place-search endpoints
 * over HTTP, turning XML replies into Utente, Messaggio, POI, address or number results through
 * Utils parsers. Each public method builds a URL, from path segments or a JSON body, and hands it
 * to a private executor. The executor creates a new DefaultHttpClient, runs one GET or POST,
 * accepts only status 200, passes the response stream to a parser and shuts the client's
 * connection manager down. Failures are not thrown: they come back as an object whose esito is
 * ERROR, or for user and message lists as a one-element list holding such an object, while the
 * number, POI and address lookups just return 0 or an empty list. One lazily created instance
 * holds the server address that every backend URL starts from.
 */
package it.jalvitra.ewc;

import it.jalvitra.ewc.interfaces.IEWCRestClient;
import it.jalvitra.ewc.types.Messaggio;
import it.jalvitra.ewc.types.Metodi;
import it.jalvitra.ewc.types.NickList;
import it.jalvitra.ewc.types.POI;
import it.jalvitra.ewc.types.TipoEsito;
import it.jalvitra.ewc.types.Utente;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import android.net.Uri;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class RestClientOld implements IEWCRestClient {
	
	/**
	 * Created by the first getInstance call and then returned unchanged to every later caller.
	 */
	private static IEWCRestClient instance = null;	
	private final String server;
	
	/**
	 * Dispatches on method: GET, CHECK, DELETE and SAVE send an HTTP GET to URL, while CHECKPOST
	 * and POST send JSONMessage as a UTF-8 JSON body. rootElem names the XML element that the
	 * Utils parser reads, for example "GetUtenteByIdResult" for GetUtenteById. A Metodi value with
	 * no case here returns the blank Utente built on entry, with no esito set.
	 */
	private Utente ExecuteSingle(Metodi method, String URL, String JSONMessage, String rootElem) {
	
		// Starts as a blank Utente so every error path has an object to record an esito on;
		// successful parses replace it with the parser's own Utente.
		Utente result = new Utente();
		switch (method) {
		case GET: 
			HttpGet request = new HttpGet(URL);
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpResponse httpResponse = client.execute(request);
				int responseCode = httpResponse.getStatusLine().getStatusCode();
				String message = httpResponse.getStatusLine().getReasonPhrase();
				// Only exactly 200 counts as success; any other code, including other 2xx codes,
				// becomes ERROR text such as "Failed : HTTP error code : 404 message: Not Found",
				// and the early return skips parsing.
				if (responseCode != 200) {
					result.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : " + responseCode + " message: " + message);
					client.getConnectionManager().shutdown();
					return result;
				}
				HttpEntity entity = httpResponse.getEntity();
	
				if (entity != null) {
					InputStream instream = entity.getContent();
					// The parser reads the stream before it is closed. If parsing throws, close is
					// skipped and one of the catch blocks below shuts the connection manager down
					// instead.
					result=Utils.getUtenteFromXML(instream, rootElem);					
					instream.close();
					//
					//  Rilascio immediato della connessione
					//
					client.getConnectionManager().shutdown();
				}else
				{
					// A 200 reply with no body is reported as an ERROR, not as an empty user.
					result.setEsito(TipoEsito.ERROR, "Nessun Utente trovato");					
				}
	
			} catch (ClientProtocolException e) {    
				// The exception is not rethrown: its message and stack trace text become the
				// esito, so callers must inspect the esito rather than catch anything.
				// ClientProtocolException is a subclass of IOException, so all three catch blocks
				// end up doing the same thing.
				client.getConnectionManager().shutdown();			
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			} catch (IOException e) {
				client.getConnectionManager().shutdown();			
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			} catch (Exception e) {
				client.getConnectionManager().shutdown();			
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			}
			break;
		// Same flow as GET, but the body goes to getCheckFromXML; CheckNickname uses this branch.
		case CHECK: 
			request = new HttpGet(URL);
			client = new DefaultHttpClient();
			try {
				HttpResponse httpResponse = client.execute(request);
				int responseCode = httpResponse.getStatusLine().getStatusCode();
				String message = httpResponse.getStatusLine().getReasonPhrase();
				if (responseCode != 200) {
					result.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : " + responseCode + " message: " + message);
					client.getConnectionManager().shutdown();
					return result;
				}
				HttpEntity entity = httpResponse.getEntity();
	
				if (entity != null) {
					InputStream instream = entity.getContent();
					result=Utils.getCheckFromXML(instream, rootElem);					
					instream.close();
					//
					//  Rilascio immediato della connessione
					//
					client.getConnectionManager().shutdown();
				}else
				{
					result.setEsito(TipoEsito.ERROR, "Nessun Utente trovato");					
				}
	
			} catch (ClientProtocolException e) {    
				client.getConnectionManager().shutdown();			
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			} catch (IOException e) {
				client.getConnectionManager().shutdown();			
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			} catch (Exception e) {
				client.getConnectionManager().shutdown();			
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			}
			break;
	
		// Deletion is requested with an HTTP GET on the delete path. The body is never read, so
		// the status alone decides: 200 gives INFO with empty text, anything else gives ERROR, and
		// execution then continues to the final return.
		case DELETE: 			
			request = new HttpGet(URL);
			client = new DefaultHttpClient();
			try {
				HttpResponse httpResponse = client.execute(request);
				int responseCode = httpResponse.getStatusLine().getStatusCode();
				String message = httpResponse.getStatusLine().getReasonPhrase();
				if (responseCode != 200) {
					result.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : " + responseCode + " message: " + message);
					client.getConnectionManager().shutdown();
				}
				else
					result.setEsito(TipoEsito.INFO, "");
	
			} catch (ClientProtocolException e) {    
				client.getConnectionManager().shutdown();			
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			} catch (IOException e) {
				client.getConnectionManager().shutdown();			
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			} catch (Exception e) {
				client.getConnectionManager().shutdown();			
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			}
			break;

		// Used by SaveUtente and UpdatePosition. The body is parsed with getUtenteFromXMLSave,
		// which takes no root element name.
		case SAVE:
			request = new HttpGet(URL);
			client = new DefaultHttpClient();
			try {
	
				HttpResponse httpResponse = client.execute(request);
				int responseCode = httpResponse.getStatusLine().getStatusCode();
				String message = httpResponse.getStatusLine().getReasonPhrase();
				if (responseCode != 200) {
					result.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : " + responseCode + " message: " + message);
					client.getConnectionManager().shutdown();
					return result;
				}
				HttpEntity entity = httpResponse.getEntity();
	
				if (entity != null) {
					InputStream instream = entity.getContent();
					result=Utils.getUtenteFromXMLSave(instream);					
					instream.close();	
					// Forces INFO after parsing, overwriting any esito the parser may have set, so
					// a 200 reply with a body always reads as success.
					result.setEsito(TipoEsito.INFO, "");
					//
					//  Rilascio immediato della connessione
					//
					client.getConnectionManager().shutdown();
				} else
					result.setEsito(TipoEsito.ERROR, "Utente non salvato per errore server.");					
	
			} catch (ClientProtocolException e) {    
				client.getConnectionManager().shutdown();			
				// Every exception type on this path gets the same possible-duplicate-nickname
				// prefix in front of the exception message and stack trace.
				result.setEsito(TipoEsito.ERROR, "Utente non salvato POSSIBILE NICK DUPLICATO."+e.getMessage()+" "+Utils.stackTraceToString(e));
			} catch (IOException e) {
				client.getConnectionManager().shutdown();			
				result.setEsito(TipoEsito.ERROR, "Utente non salvato POSSIBILE NICK DUPLICATO."+e.getMessage()+" "+Utils.stackTraceToString(e));
			} catch (Exception e) {
				client.getConnectionManager().shutdown();			
				result.setEsito(TipoEsito.ERROR, "Utente non salvato POSSIBILE NICK DUPLICATO."+e.getMessage()+" "+Utils.stackTraceToString(e));
			}
			break;	

		// POSTs JSONMessage and parses the reply with the check parser; CheckNicknameNew uses it
		// with root element "string".
		case CHECKPOST:
			client = new DefaultHttpClient();
			try {
				HttpPost requestPost = new HttpPost(URL);
		
				// The body is encoded as UTF-8 by the StringEntity, and the JSON content type is
				// set as its own header.
				StringEntity params= new StringEntity(JSONMessage,"UTF-8");		
				requestPost.addHeader("content-type", "application/json");
				requestPost.setEntity(params);
		
				HttpResponse httpResponsePost = client.execute(requestPost);				
		
				int responseCode = httpResponsePost.getStatusLine().getStatusCode();
				String message = httpResponsePost.getStatusLine().getReasonPhrase();
				if (responseCode != 200) {
					result.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : " + responseCode + " message: " + message);
					client.getConnectionManager().shutdown();
					return result;
				}
				HttpEntity entity = httpResponsePost.getEntity();
	
				if (entity != null) {
					InputStream instream = entity.getContent();
					result=Utils.getCheckFromXML(instream, rootElem);					
					instream.close();
					//
					//  Rilascio immediato della connessione
					//
					client.getConnectionManager().shutdown();
				}else
				{
					result.setEsito(TipoEsito.ERROR, "Nessun Utente trovato");					
				}
	
			} catch (ClientProtocolException e) {    
				client.getConnectionManager().shutdown();			
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			} catch (IOException e) {
				client.getConnectionManager().shutdown();			
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			} catch (Exception e) {
				client.getConnectionManager().shutdown();			
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			}
			break;
		
			
		// Like CHECKPOST, but a full Utente is parsed with getUtenteFromXMLPost; used by
		// GetUtenteByNickNew with root element "utenti".
		case POST:
			client = new DefaultHttpClient();
			try {
				HttpPost requestPost = new HttpPost(URL);
		
				StringEntity params= new StringEntity(JSONMessage,"UTF-8");		
				requestPost.addHeader("content-type", "application/json");
				requestPost.setEntity(params);
		
				HttpResponse httpResponsePost = client.execute(requestPost);				
		
				int responseCode = httpResponsePost.getStatusLine().getStatusCode();
				String message = httpResponsePost.getStatusLine().getReasonPhrase();
				if (responseCode != 200) {
					// A fresh Utente is used so that the error result carries nothing but its
					// esito.
					result = new Utente();
					result.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : " + responseCode + " message: " + message);
					client.getConnectionManager().shutdown();
					return result;
				}
				HttpEntity entity = httpResponsePost.getEntity();
	
				if (entity != null) {
					InputStream instream = entity.getContent();
					result=Utils.getUtenteFromXMLPost(instream, rootElem);					
					instream.close();
					//
					//  Rilascio immediato della connessione
					//
					client.getConnectionManager().shutdown();
				}else
				{
					result = new Utente();
					result.setEsito(TipoEsito.ERROR, "Nessun Utente trovato");					
				}
	
			} catch (ClientProtocolException e) {    
				client.getConnectionManager().shutdown();	
				// Replacing result drops anything a parser already returned before the failure,
				// for example when instream.close throws after a successful parse.
				result = new Utente();
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			} catch (IOException e) {
				client.getConnectionManager().shutdown();			
				result = new Utente();
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			} catch (Exception e) {
				client.getConnectionManager().shutdown();			
				result = new Utente();
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			}
			break;
		}	
		return result;
	}

	@Override
	public double GetActiveUsers() {	
		// The count comes from a plain GET; because ExecuteGetNumber swallows every error, a
		// failure and a real count of zero both return 0.
		String url = "http://" + server + "/EWCRestServices/EWCRestServiceImpl.svc/getactiveusers";
		return ExecuteGetNumber(url);
	}
	
	
	/**
	 * Has no error channel: a non-200 status, a missing body or any exception leaves result at
	 * 0.0. Only a 200 reply with a body returns what getNumberFromXML parsed.
	 */
	private double ExecuteGetNumber(String URL) {
	
		double result = 0;
		
		HttpGet request = new HttpGet(URL);
		DefaultHttpClient client = new DefaultHttpClient();
		
		try {
			HttpResponse httpResponse = client.execute(request);
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			String message = httpResponse.getStatusLine().getReasonPhrase();
			if (responseCode != 200) {
				client.getConnectionManager().shutdown();
				return result;
			}
			HttpEntity entity = httpResponse.getEntity();
	
			if (entity != null) {
				InputStream instream = entity.getContent();
				result=Utils.getNumberFromXML(instream);					
				instream.close();
				//
				//  Rilascio immediato della connessione
				//
				client.getConnectionManager().shutdown();
			}
	
		} catch (Exception e) {
			client.getConnectionManager().shutdown();
		}	
		return result;
	}	
	
	/* (non-Javadoc)
	 * @see it.jalvitra.ewc.IEWCRestClient#GetPointsOfInterest(java.lang.Double, java.lang.Double, int)
	 */
	@Override
	public List<POI> GetPointsOfInterest(Double lon, Double lat, int rangeMeters) {	
		// Reverse-geocoded addresses come first, each wrapped as a POI with an empty second field
		// and a fixed geocode icon URL; place-search results are then appended. If either lookup
		// fails it just adds nothing.
		List<String> listaAddr = GetAddress(lon, lat);
		List<POI> result = new ArrayList<POI>();
		for (String address : listaAddr)
		{
			result.add(new POI(address, "", "http://maps.gstatic.com/mapfiles/place_api/icons/geocode-71.png"));
		}
		String lonS = lon.toString().replace(',', '.');
		String latS = lat.toString().replace(',', '.');		
		
		// Latitude comes before longitude in location, and rangeMeters is passed as radius: lat
		// 45.46, lon 9.19, range 500 gives location=45.46,9.19&radius=500.
		String url = "https://maps.googleapis.com/maps/api/place/search/xml?location=" + latS + "," + lonS + "&radius=" + rangeMeters + "&sensor=false&key=YOUR_API_KEY";				
		List<POI> partial = ExecuteGetPOI(Metodi.GET, url);
		if (!partial.isEmpty())
			result.addAll(partial);
		return result;		
	}	
	
	/**
	 * GETs URL and parses the body with getPOIFromXML. A non-200 status, a missing body or any
	 * exception returns the empty list created here, so a failed search looks the same as a search
	 * with no results.
	 */
	private List<POI> ExecuteGetPOI(Metodi method, String URL) {
	
		List<POI> result = new ArrayList<POI>();				
		HttpGet request = new HttpGet(URL);
		DefaultHttpClient client = new DefaultHttpClient();
		
		try {
			HttpResponse httpResponse = client.execute(request);
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			if (responseCode != 200) {
				client.getConnectionManager().shutdown();
				return result;
			}
			HttpEntity entity = httpResponse.getEntity();
	
			if (entity != null) {
				InputStream instream = entity.getContent();
				result=Utils.getPOIFromXML(instream);					
				instream.close();
				//
				//  Rilascio immediato della connessione
				//
				client.getConnectionManager().shutdown();
			}
	
		} catch (Exception e) {
			client.getConnectionManager().shutdown();
		}	
		return result;
	}	 
	
	/* (non-Javadoc)
	 * @see it.jalvitra.ewc.IEWCRestClient#GetAddress(java.lang.Double, java.lang.Double)
	 */
	@Override
	public List<String> GetAddress(Double lon, Double lat) {			
	
		// Reverse geocoding also puts latitude first: lon 9.19, lat 45.46 gives latlng=45.46,9.19.
		String lonS = lon.toString().replace(',', '.');
		String latS = lat.toString().replace(',', '.');		
		
		String url = "http://maps.googleapis.com/maps/api/geocode/xml?latlng="+latS + "," + lonS + "&sensor=false";
		return ExecuteGetAddress(Metodi.GET, url);
	}	
	
	/**
	 * Same flow as ExecuteGetPOI, but the body goes to getAddressFromXML. A non-200 status, a
	 * missing body or any exception returns an empty list.
	 */
	private List<String> ExecuteGetAddress(Metodi method, String URL) {
	
		List<String> result = new ArrayList<String>();				
		HttpGet request = new HttpGet(URL);
		DefaultHttpClient client = new DefaultHttpClient();
		
		try {
			HttpResponse httpResponse = client.execute(request);
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			if (responseCode != 200) {
				client.getConnectionManager().shutdown();
				return result;
			}
			HttpEntity entity = httpResponse.getEntity();
	
			if (entity != null) {
				InputStream instream = entity.getContent();
				result=Utils.getAddressFromXML(instream);					
				instream.close();
				//
				//  Rilascio immediato della connessione
				//
				client.getConnectionManager().shutdown();
			}
	
		} catch (Exception e) {
			client.getConnectionManager().shutdown();
		}	
		return result;
	}	
	
	
	/**
	 * Only the first call uses serverIp. Later calls return the existing instance and ignore their
	 * argument, so the server address cannot be changed afterwards.
	 */
	public static IEWCRestClient getInstance(String serverIp) {
		if (instance == null)
			instance = new RestClientOld(serverIp);
		return instance;
	}
	
	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private RestClientOld(String serverIp) {
		server = serverIp;
	}
	
	public static String escapeJson(String value) {
		String s = String.valueOf(value);
		// Room for the input plus a few escapes; the builder grows on its own if more are needed.
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"')
				sb.append("\\\"");
			else if (c == '\\')
				sb.append("\\\\");
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
	
	@Override
	public Utente CheckNickname(String nick) {
		// Uri.encode keeps the nickname inside one path segment by percent-encoding reserved
		// characters, so "a b/c" becomes "a%20b%2Fc".
		nick = Uri.encode(nick);
		String url = "http://" + server +  "/EWCRestServices/EWCRestServiceImpl.svc/checknick/" + nick;
		return ExecuteSingle(Metodi.CHECK, url, "", "CheckNickResult");
	}
	
	@Override
	public Utente CheckNicknameNew(String nick) {		
		// Same check as CheckNickname, but the nickname travels in the JSON body and needs no URL
		// encoding. For example Ann"a is sent as {"CampoStringa":"Ann\"a"}.
		String JSONMessage = "{\"CampoStringa\":\"" + escapeJson(nick) + "\"}";				
		String url = "http://" + server +  "/EWCRestServices/EWCRestServiceImpl.svc/checknicknew";
		return ExecuteSingle(Metodi.CHECKPOST, url, JSONMessage, "string");		
	}	
	
	@Override
	public Utente GetUtenteById(String id) {
		// id is appended without encoding, so it must already be valid as a single path segment.
		String url = "http://" + server +  "/EWCRestServices/EWCRestServiceImpl.svc/getbyid/" + id;
		return ExecuteSingle(Metodi.GET, url, "", "GetUtenteByIdResult");
		
	}

	@Override
	public Utente GetUtenteByNick(String nick) {
		// Encoded like CheckNickname; the reply element is "GetUtenteByNickResult".
		nick = Uri.encode(nick);
		String url = "http://"  + server +  "/EWCRestServices/EWCRestServiceImpl.svc/getbynick/" + nick;
		return ExecuteSingle(Metodi.GET, url, "", "GetUtenteByNickResult");
		
	}

	@Override
	public Utente GetUtenteByNickNew(String nick) {		
		
		// POSTs the nickname as JSON and parses one Utente under root element "utenti" through the
		// POST branch.
		String JSONMessage = "{\"CampoStringa\":\"" + escapeJson(nick) + "\"}";				
		String url = "http://"  + server +  "/EWCRestServices/EWCRestServiceImpl.svc/getbynicknew";
		return ExecuteSingle(Metodi.POST, url, JSONMessage, "utenti");
		
	}	
	
	@Override
	public List<Utente> GetUtentiByNick(String nick) {
		// Goes through the single-argument ExecuteMultiple, which parses with the overload that
		// takes no root element or prefix.
		nick = Uri.encode(nick);
		String url = "http://"  + server +  "/EWCRestServices/EWCRestServiceImpl.svc/getlistbynick/" + nick;
		return ExecuteMultiple(url);
		
	}

	@Override
	public List<Utente> GetUtentiByNickNew(String nick) {
		String JSONMessage = "{\"CampoStringa\":\"" + escapeJson(nick) + "\"}";
		String url = "http://"  + server +  "/EWCRestServices/EWCRestServiceImpl.svc/getlistbynicknew";
		// Parsed under "ArrayOfutenti" with an empty element prefix.
		return ExecuteMultiplePOST(url, "ArrayOfutenti", JSONMessage);
		
	}	
	
	@Override
	public List<Utente> GetUtentiByNickList(List<String> nicks, String separator) {	
		// Each encoded nick is followed by the separator, so the list ends with a trailing
		// separator: nicks [a, b] with "," give "a,b,". The separator itself is not encoded, in
		// the list or in the last path segment. An empty list leaves an empty segment, as in
		// getbynicklist//,.
		String nickList = "";
		for (String s: nicks)
		{
			String nick = Uri.encode(s);
			nickList += nick + separator;	
		}
		String url = "http://" + server +  "/EWCRestServices/EWCRestServiceImpl.svc/getbynicklist/" + nickList + "/" + separator;
		// This overload passes the "a:" prefix to the parser along with the root element.
		return ExecuteMultiple(Metodi.GET, url, "GetUtenteByNickListResult");
		
	}
	
	@Override
	public List<Utente> GetUtentiByNickListPost(List<String> nicks, String separator) {	
		// Nicknames are joined without URL encoding because NickList.toJSON puts them in the POST
		// body rather than the path; the trailing separator is kept just as in
		// GetUtentiByNickList.
		String nickList = "";
		for (String nick: nicks)
		{
			nickList += nick + separator;	
		}
		String url = "http://" + server +  "/EWCRestServices/EWCRestServiceImpl.svc/getbynicklistpost";
		NickList lista = new NickList();
		lista.setNickList(nickList);
		lista.setSeparator(separator);
		return ExecuteMultiplePost(lista, url, "ArrayOfutenti");
		
	}	

	@Override
	public Utente GetUtenteByIp(String ip) {
		// ip is appended as given, so it must be valid as a single path segment.
		String url = "http://" + server +  "/EWCRestServices/EWCRestServiceImpl.svc/getbyip/" + ip;
		return ExecuteSingle(Metodi.GET, url, "", "GetUtenteByIpResult");
		
	}

	@Override
	public Utente DeleteById(String id) {
		// The DELETE branch never parses the body, so no root element is needed.
		String url = "http://" + server +  "/EWCRestServices/EWCRestServiceImpl.svc/delete/" + id;
		return ExecuteSingle(Metodi.DELETE, url, "", "");
		
	}
	
	@Override
	public Utente SaveUtente(Utente uIn) {
		// getId must not be null, since trim is called on it. A blank id is sent as %20 so that
		// the segment is not empty and the later segments keep their positions: id "  " gives
		// saveutente/%20/... .
		String id = uIn.getId();
		if (id.trim().equals(""))
			id = "%20";
		// Each text is encoded as one path segment; the caller's Utente keeps its own values.
		String nickname = Uri.encode(uIn.getNickname());
		String mipiace = Uri.encode(uIn.getMipiace());
		String messaggiopers = Uri.encode(uIn.getMessaggiopers());
		// Only an empty message gives an empty encoded string; it is filled with %20 for the same
		// reason as the blank id.
		if (messaggiopers.equals(""))
			messaggiopers = "%20";
		
		// After saveutente come eleven segments in a fixed order. Only nickname, mipiace and
		// messaggiopers are encoded; the other values are inserted through string conversion as
		// they are, so they must already be URL-safe.
		String param = "saveutente/" + 
				id + "/" + 
				nickname + "/" + 
				uIn.getAnnonascita() + "/" +
				uIn.getSesso() + "/" +
				uIn.getIndirizzoip() + "/" +
				uIn.getLon().toString().replace(',', '.') + "/" +
				uIn.getLat().toString().replace(',', '.') + "/" +
				mipiace + "/" +
				uIn.getStato() + "/" +
				messaggiopers + "/" +
				uIn.getLocale();			
		String url = "http://" + server +  "/EWCRestServices/EWCRestServiceImpl.svc/" + param;
		// The SAVE branch sends a GET, parses with getUtenteFromXMLSave and forces INFO on
		// success.
		return ExecuteSingle(Metodi.SAVE, url, "", "");
	}

	@Override
	public Utente SaveUtenteNew(Utente uIn) {

		// The whole Utente is sent as JSON instead of in path segments, so free text needs no URL
		// encoding.
		String param = "saveutentenew";											
		String url = "http://" + server +  "/EWCRestServices/EWCRestServiceImpl.svc/" + param;
		return PostUser(uIn, url, "utenti");
		
	}
	
	/**
	 * Used by SaveUtenteNew and FindUtente. toJSON runs before the try block, so an exception
	 * there reaches the caller instead of becoming an ERROR esito. Every error path returns a new
	 * Utente, never the input object.
	 */
	private Utente PostUser(Utente utente, String URL,
			String rootElem) {
		Utente u = new Utente();
		DefaultHttpClient client = new DefaultHttpClient();
		String JSONMessage = utente.toJSON();
		
		try {
			HttpPost requestPost = new HttpPost(URL);
	
			StringEntity params= new StringEntity(JSONMessage,"UTF-8");		
			requestPost.addHeader("content-type", "application/json");
			requestPost.setEntity(params);
	
			HttpResponse httpResponsePost = client.execute(requestPost);				
	
			int responseCode = httpResponsePost.getStatusLine().getStatusCode();
			String message = httpResponsePost.getStatusLine().getReasonPhrase();
			if (responseCode != 200) {
				u = new Utente();
				u.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : " + responseCode + " message: " + message);
				client.getConnectionManager().shutdown();
				return u;
			}
			HttpEntity entity = httpResponsePost.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				u=Utils.getUtenteFromXMLPost(instream, rootElem);					
				instream.close();
				//
				//  Rilascio immediato della connessione
				//
				client.getConnectionManager().shutdown();
			}else
			{
				u = new Utente();
				u.setEsito(TipoEsito.ERROR, "Nessun Utente trovato");					
			}

		} catch (ClientProtocolException e) {    
			client.getConnectionManager().shutdown();	
			u = new Utente();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
		} catch (IOException e) {
			client.getConnectionManager().shutdown();			
			u = new Utente();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
		} catch (Exception e) {
			client.getConnectionManager().shutdown();			
			u = new Utente();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
		}

		return u;		
	}
	
	@Override
	public Utente UpdatePosition(String id, String ip, Double lonUser, Double latUser) {

		String param = "updateposition/" + 
				id + "/" + 
				ip + "/" +
				lonUser.toString().replace(',', '.') + "/" +
				latUser.toString().replace(',', '.');				
		String url = "http://" + server +  "/EWCRestServices/EWCRestServiceImpl.svc/" + param;
		return ExecuteSingle(Metodi.SAVE, url, "", "");
	}
	
	@Override
	public List<Utente> GetNeighbor(String id, Double lonMax, Double latMax, Double lonMin, Double latMin) {
		
		// The box is sent as lonMax, latMax, lonMin, latMin in that order, for example
		// getneighbor/7/9.3/45.5/9.1/45.4.
		String url = "http://" + server +  "/EWCRestServices/EWCRestServiceImpl.svc/getneighbor/" + 
				id + "/" + 
				lonMax.toString().replace(',', '.') + "/" + 
				latMax.toString().replace(',', '.') + "/" + 
				lonMin.toString().replace(',', '.') + "/" +
				latMin.toString().replace(',', '.');
		return ExecuteMultiple(url);		
	}

	@Override
	public List<Utente> GetRandom(String id, int maxNumUtenti, boolean localSearch) {
		
		// maxNumUtenti is sent as a decimal number and localSearch as true or false, for example
		// getrandom/7/10/true.
		String url = "http://" + server +  "/EWCRestServices/EWCRestServiceImpl.svc/getrandom/" + 
				id + "/" + 
				maxNumUtenti + "/" + 
				localSearch;
		return ExecuteMultiple(url);	
	}

	@Override
	public Messaggio PutMessage(String id, String messaggio) {
		
		// The text is converted by Utils.convertStringToHex before it goes into the path.
		// ExecutePutMsg checks only the status and never reads the body.
		String msg = Utils.convertStringToHex(messaggio);
		String url = "http://" + server +  "/EWCRestServices/EWCRestServiceImpl.svc/putmsg/" + id + "/" + msg;
		return ExecutePutMsg(Metodi.GET, url);		
	}

	@Override
	public List<Messaggio> GetMessage(String id) {
		
		// Parsed by getListMessaggioFromXML; see ExecuteGetMsg for how failures come back.
		String url = "http://" + server +  "/EWCRestServices/EWCRestServiceImpl.svc/getmsg/" + id;
		return ExecuteGetMsg(Metodi.GET, url);		
	}
	
	@Override
	public Messaggio PutMessage(Messaggio messaggio) {
		
		// The converted text is written back into the caller's Messaggio with setMessaggioNormal
		// before toJSON runs, so this call changes the argument. The response body is ignored:
		// status 200 gives INFO and anything else ERROR. Like toJSON in PostUser, toJSON runs
		// outside the try block.
		Messaggio result = new Messaggio();
		String msg = Utils.convertStringToHex(messaggio.getMessaggio());
		messaggio.setMessaggioNormal(msg);
		String JSONMessage = messaggio.toJSON();
		DefaultHttpClient client = new DefaultHttpClient();
		String url = "http://" + server +  "/EWCRestServices/EWCRestServiceImpl.svc/postmsg";
		try {
			
			HttpPost request = new HttpPost(url);
			
			StringEntity params= new StringEntity(JSONMessage,"UTF-8");		
			request.addHeader("content-type", "application/json");
			request.setEntity(params);
			
			HttpResponse httpResponse = client.execute(request);	
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			String message = httpResponse.getStatusLine().getReasonPhrase();
			if (responseCode != 200) {
				result.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : " + responseCode + " message: " + message);
				client.getConnectionManager().shutdown();
				return result;
			}
			result.setEsito(TipoEsito.INFO, "");
		} catch (ClientProtocolException e) {    
			result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
		} catch (IOException e) {
			result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
		} catch (Exception e) {
			result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));			
		} finally {
			// Runs on every path, including the early return for a non-200 status.
			client.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * Serialises the NickList with toJSON, POSTs it and parses under rootElem with an empty
	 * prefix. Failures return a one-element list holding an ERROR Utente, so a list of size one
	 * may be either a single user or an error; check its esito.
	 */
	private List<Utente> ExecuteMultiplePost(NickList listaNick, String URL,
			String rootElem) {

		List<Utente> result = new ArrayList<Utente>();
		DefaultHttpClient client = new DefaultHttpClient();
		String JSONMessage = listaNick.toJSON();
		
		try {
			HttpPost requestPost = new HttpPost(URL);
	
			StringEntity params= new StringEntity(JSONMessage,"UTF-8");		
			requestPost.addHeader("content-type", "application/json");
			requestPost.setEntity(params);
	
			HttpResponse httpResponsePost = client.execute(requestPost);				
	
			int responseCode = httpResponsePost.getStatusLine().getStatusCode();
			String message = httpResponsePost.getStatusLine().getReasonPhrase();
			if (responseCode != 200) {
				Utente u = new Utente();
				u.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : " + responseCode + " message: " + message);
				result.add(u);
				client.getConnectionManager().shutdown();
				return result;
			}
			HttpEntity entity = httpResponsePost.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				result=Utils.getListUtenteFromXML(instream, rootElem,"");					
				instream.close();
				//
				//  Rilascio immediato della connessione
				//
				client.getConnectionManager().shutdown();
			}else
			{
				Utente u = new Utente();
				u.setEsito(TipoEsito.ERROR, "Nessun Utente trovato");
				result.add(u);
			}

		} catch (ClientProtocolException e) {    
			client.getConnectionManager().shutdown();	
			Utente u = new Utente();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		} catch (IOException e) {
			client.getConnectionManager().shutdown();			
			Utente u = new Utente();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		} catch (Exception e) {
			client.getConnectionManager().shutdown();			
			Utente u = new Utente();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		}

		return result;		
	}	
	
	/**
	 * Only GET has a case; any other Metodi value returns a Messaggio with no esito set. Success
	 * depends on the 200 status alone, and no body is read.
	 */
	private Messaggio ExecutePutMsg(Metodi method, String URL) {

		Messaggio result = new Messaggio();		
		switch (method) {
		case GET: 
			HttpGet request = new HttpGet(URL);
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpResponse httpResponse = client.execute(request);
				int responseCode = httpResponse.getStatusLine().getStatusCode();
				String message = httpResponse.getStatusLine().getReasonPhrase();
				if (responseCode != 200) {
					result.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : " + responseCode + " message: " + message);
					client.getConnectionManager().shutdown();
					return result;
				}
				result.setEsito(TipoEsito.INFO, "");
	
			} catch (ClientProtocolException e) {    
				client.getConnectionManager().shutdown();			
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			} catch (IOException e) {
				client.getConnectionManager().shutdown();			
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			} catch (Exception e) {
				client.getConnectionManager().shutdown();			
				result.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			}
			break;
		}	
		return result;
	}	
	
	/**
	 * A 200 reply without a body returns an empty list and no error. A non-200 status or an
	 * exception returns a one-element list holding an ERROR Messaggio.
	 */
	private List<Messaggio> ExecuteGetMsg(Metodi method, String URL) {
	
		List<Messaggio> result = new ArrayList<Messaggio>();		
		Messaggio u;		
		HttpGet request = new HttpGet(URL);
		DefaultHttpClient client = new DefaultHttpClient();
		
		try {
			HttpResponse httpResponse = client.execute(request);
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			String message = httpResponse.getStatusLine().getReasonPhrase();
			if (responseCode != 200) {
				u = new Messaggio();
				u.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : " + responseCode + " message: " + message);
				result.add(u);
				client.getConnectionManager().shutdown();
				return result;
			}
			HttpEntity entity = httpResponse.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				result=Utils.getListMessaggioFromXML(instream);
				instream.close();
				//
				//  Rilascio immediato della connessione
				//
				client.getConnectionManager().shutdown();
			}

		} catch (ClientProtocolException e) {    
			client.getConnectionManager().shutdown();			
			u = new Messaggio();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		} catch (IOException e) {
			client.getConnectionManager().shutdown();			
			u = new Messaggio();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		} catch (Exception e) {
			client.getConnectionManager().shutdown();			
			u = new Messaggio();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		}	
		return result;
	}	
	
	/**
	 * GETs URL and parses the body under rootElem.
	 */
	private List<Utente> ExecuteMultiple(Metodi method, String URL,
			String rootElem) {

		List<Utente> result = new ArrayList<Utente>();		
		HttpGet request = new HttpGet(URL);
		DefaultHttpClient client = new DefaultHttpClient();
		
		try {
			HttpResponse httpResponse = client.execute(request);
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			String message = httpResponse.getStatusLine().getReasonPhrase();
			if (responseCode != 200) {
				Utente u = new Utente();
				u.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : " + responseCode + " message: " + message);
				result.add(u);
				client.getConnectionManager().shutdown();
				return result;
			}
			HttpEntity entity = httpResponse.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				// The GET variants pass "a:" as the parser's element prefix, while the POST
				// variants pass an empty string.
				result=Utils.getListUtenteFromXML(instream, rootElem,"a:");					
				instream.close();
				//
				//  Rilascio immediato della connessione
				//
				client.getConnectionManager().shutdown();
			}
			else
			{
				Utente u = new Utente();
				u.setEsito(TipoEsito.ERROR, "Nessun Utente trovato");
				result.add(u);
			}

		} catch (ClientProtocolException e) {    
			client.getConnectionManager().shutdown();			
			Utente u = new Utente();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		} catch (IOException e) {
			client.getConnectionManager().shutdown();			
			Utente u = new Utente();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		} catch (Exception e) {
			client.getConnectionManager().shutdown();			
			Utente u = new Utente();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		}

		return result;		
	}
	
	/**
	 * Same flow as ExecuteMultiplePost, except that it takes a ready-made JSON string instead of
	 * serialising a NickList.
	 */
	private List<Utente> ExecuteMultiplePOST(String URL,
			String rootElem, String JSONMessage) {

		List<Utente> result = new ArrayList<Utente>();
		DefaultHttpClient client = new DefaultHttpClient();
		
		try {
			HttpPost requestPost = new HttpPost(URL);
	
			StringEntity params= new StringEntity(JSONMessage,"UTF-8");		
			requestPost.addHeader("content-type", "application/json");
			requestPost.setEntity(params);
	
			HttpResponse httpResponsePost = client.execute(requestPost);				
	
			int responseCode = httpResponsePost.getStatusLine().getStatusCode();
			String message = httpResponsePost.getStatusLine().getReasonPhrase();
			if (responseCode != 200) {
				Utente u = new Utente();
				u.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : " + responseCode + " message: " + message);
				result.add(u);
				client.getConnectionManager().shutdown();
				return result;
			}
			HttpEntity entity = httpResponsePost.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				result=Utils.getListUtenteFromXML(instream, rootElem,"");					
				instream.close();
				//
				//  Rilascio immediato della connessione
				//
				client.getConnectionManager().shutdown();
			}else
			{
				Utente u = new Utente();
				u.setEsito(TipoEsito.ERROR, "Nessun Utente trovato");
				result.add(u);
			}

		} catch (ClientProtocolException e) {    
			client.getConnectionManager().shutdown();	
			Utente u = new Utente();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		} catch (IOException e) {
			client.getConnectionManager().shutdown();			
			Utente u = new Utente();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		} catch (Exception e) {
			client.getConnectionManager().shutdown();			
			Utente u = new Utente();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		}

		return result;		
	}	
	
	/**
	 * Used by GetUtentiByNick, GetNeighbor and GetRandom. It uses the parser overload that takes
	 * only the stream; errors come back as in the other list executors.
	 */
	private List<Utente> ExecuteMultiple(String URL) {

		List<Utente> result = new ArrayList<Utente>();		
		HttpGet request = new HttpGet(URL);
		DefaultHttpClient client = new DefaultHttpClient();
		
		try {
			HttpResponse httpResponse = client.execute(request);
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			String message = httpResponse.getStatusLine().getReasonPhrase();
			if (responseCode != 200) {
				Utente u = new Utente();
				u.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : " + responseCode + " message: " + message);
				result.add(u);
				client.getConnectionManager().shutdown();
				return result;
			}
			HttpEntity entity = httpResponse.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				result=Utils.getListUtenteFromXML(instream);					
				instream.close();
				//
				//  Rilascio immediato della connessione
				//
				client.getConnectionManager().shutdown();
			}
			else
			{
				Utente u = new Utente();
				u.setEsito(TipoEsito.ERROR, "Nessun Utente trovato");
				result.add(u);
			}

		} catch (ClientProtocolException e) {    
			client.getConnectionManager().shutdown();			
			Utente u = new Utente();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		} catch (IOException e) {
			client.getConnectionManager().shutdown();			
			Utente u = new Utente();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		} catch (Exception e) {
			client.getConnectionManager().shutdown();			
			Utente u = new Utente();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		}

		return result;		
	}

	@Override
	public List<Messaggio> GetMessageNew(String id) {
	
		// Uses the getmsglist path and the getListMessaggioFromXMLNew parser, unlike GetMessage.
		String url = "http://" + server +  "/EWCRestServices/EWCRestServiceImpl.svc/getmsglist/" + id;
		return ExecuteGetMsgNew(Metodi.GET, url);		
	}
	
	/**
	 * Same error handling as ExecuteGetMsg: a missing body gives an empty list, and a non-200
	 * status or an exception gives a one-element ERROR list.
	 */
	private List<Messaggio> ExecuteGetMsgNew(Metodi method, String URL) {
	
		List<Messaggio> result = new ArrayList<Messaggio>();		
		Messaggio u;		
		HttpGet request = new HttpGet(URL);
		DefaultHttpClient client = new DefaultHttpClient();
		
		try {
			HttpResponse httpResponse = client.execute(request);
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			String message = httpResponse.getStatusLine().getReasonPhrase();
			if (responseCode != 200) {
				u = new Messaggio();
				u.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : " + responseCode + " message: " + message);
				result.add(u);
				client.getConnectionManager().shutdown();
				return result;
			}
			HttpEntity entity = httpResponse.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				result=Utils.getListMessaggioFromXMLNew(instream);
				instream.close();
				//
				//  Rilascio immediato della connessione
				//
				client.getConnectionManager().shutdown();
			}

		} catch (ClientProtocolException e) {    
			client.getConnectionManager().shutdown();			
			u = new Messaggio();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		} catch (IOException e) {
			client.getConnectionManager().shutdown();			
			u = new Messaggio();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		} catch (Exception e) {
			client.getConnectionManager().shutdown();			
			u = new Messaggio();
			u.setEsito(TipoEsito.ERROR, e.getMessage()+" "+Utils.stackTraceToString(e));
			result.add(u);
		}	
		return result;
	}
	
	@Override
	public Utente FindUtente(Utente filtro) {		
		// The filter Utente is sent whole as JSON through PostUser, and one Utente is parsed back
		// under "utenti", just as in SaveUtenteNew.
		String param = "findutente";											
		String url = "http://" + server +  "/EWCRestServices/EWCRestServiceImpl.svc/" + param;
		return PostUser(filtro, url, "utenti");		
	}	
	
}
