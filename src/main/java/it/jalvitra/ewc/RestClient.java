package it.jalvitra.ewc;

import it.jalvitra.ewc.interfaces.IEWCRestClient;
import it.jalvitra.ewc.types.Messaggio;
import it.jalvitra.ewc.types.POI;
import it.jalvitra.ewc.types.TipoEsito;
import it.jalvitra.ewc.types.Utente;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementa la comunicazione con il server RESTful utilizzando Java con gli oggetti HttpURLConnection.
 * <p/>
 * Oltre che leggere le richieste effettua il binding verso gli oggetti POJO in modalità XML.
 * <p/>
 * Per il corretto funzionamento dell'oggetto è necessario impostare l'indirizzo e la porta per il collegamento al server RESTful.
 * 
 */
public class RestClient implements IEWCRestClient {
    /**
     * Holds the one shared client. It is created on the first getInstance call and reused by every
     * later call.
     */
    private static IEWCRestClient instance = null;
    private final String server;

    /**
     * Creates the client on the first call only. Later calls return that same object and ignore
     * their serverIp, so calling getInstance("a") and then getInstance("b") still talks to "a".
     */
    public static IEWCRestClient getInstance(String serverIp) {
        if (instance == null) {
            instance = new RestClient(serverIp);
        }
        return instance;
    }

    /**
     * Private, so instances can be obtained only through getInstance.
     */
    private RestClient(String serverIp) {
        server = serverIp;
    }

    /**
     * URLEncoder produces form encoding, in which a space becomes "+". In a URL path a "+" is read
     * literally, so it is swapped for "%20". A real "+" in the input was already turned into "%2B"
     * and is not affected. For example, "Mario Rossi" becomes "Mario+Rossi" and then
     * "Mario%20Rossi". A "/" becomes "%2F", so one value cannot split into extra segments. A null
     * value makes URLEncoder throw NullPointerException, which the callers' last catch block turns
     * into an ERROR result.
     */
    private static String encodePathSegment(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    /**
     * Asks the service whether a nickname is in use. On a 200 reply it returns the Utente parsed
     * from the "CheckNickResult" element exactly as the parser built it: unlike the lookup methods
     * below, no INFO esito is added afterwards. Any other status, or any exception, yields a fresh
     * Utente with ERROR.
     */
    @Override
    public Utente CheckNickname(String nick) {
        Utente result = new Utente();
        try {
            // The parameter is reassigned to its encoded form, so from here on only the URL-safe
            // text is used.
            nick = encodePathSegment(nick);
            URL url = new URL("http://" + server + "/EWCRestServices/EWCRestServiceImpl.svc/checknick/" + nick);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // required
            conn.setRequestMethod("GET");
            // accept for call result
            conn.setRequestProperty("Accept", "application/xml");
            // wait result
            if (conn.getResponseCode() != 200) {
                // The message carries both the status and the reason phrase, for example "Failed :
                // HTTP error code : 404 message: Not Found".
                result.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : "
                    + conn.getResponseCode() + " message: " + conn.getResponseMessage());
                conn.disconnect();
            } else {
                // The body is opened only after a 200 reply. On error statuses getInputStream
                // would throw instead of returning the body.
                InputStream response = conn.getInputStream();
                // The parser is told which XML element holds the result. The Utente it returns
                // replaces the empty one created above.
                result = Utils.getCheckFromXML(response, "CheckNickResult");
                // close resource
                response.close();
                // close connection
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            // Parsing failures also land in these blocks. If the close below throws after parsing
            // succeeded, the parsed Utente is the one marked ERROR.
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        } catch (IOException e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        } catch (Exception e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        }
        return result;
    }

    /**
     * Looks up a user by id. On a 200 reply the parsed Utente from "GetUtenteByIdResult" is
     * returned with esito INFO and an empty message. The only ways to get ERROR are a non-200
     * status or an exception.
     */
    @Override
    public Utente GetUtenteById(String id) {
        Utente result = new Utente();
        try {
            URL url = new URL("http://" + server + "/EWCRestServices/EWCRestServiceImpl.svc/getbyid/" + encodePathSegment(id));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // required
            conn.setRequestMethod("GET");
            // accept for call result
            conn.setRequestProperty("Accept", "application/xml");
            // wait result
            if (conn.getResponseCode() != 200) {
                result.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : "
                    + conn.getResponseCode() + " message: " + conn.getResponseMessage());
                conn.disconnect();
            } else {
                InputStream response = conn.getInputStream();
                result = Utils.getUtenteFromXML(response, "GetUtenteByIdResult");
                // Marking INFO after parsing replaces whatever esito the parser may have set. A
                // successful call therefore always reports INFO.
                result.setEsito(TipoEsito.INFO, "");
                // close resource
                response.close();
                // close connection
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        } catch (IOException e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        } catch (Exception e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        }
        return result;
    }

    /**
     * Same flow as GetUtenteById, but keyed by nickname and reading "GetUtenteByNickResult". The
     * nickname is encoded first, so spaces and slashes in it stay inside one segment.
     */
    @Override
    public Utente GetUtenteByNick(String nick) {
        Utente result = new Utente();
        try {
            nick = encodePathSegment(nick);
            URL url = new URL("http://" + server + "/EWCRestServices/EWCRestServiceImpl.svc/getbynick/" + nick);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // required
            conn.setRequestMethod("GET");
            // accept for call result
            conn.setRequestProperty("Accept", "application/xml");
            // wait result
            if (conn.getResponseCode() != 200) {
                result.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : "
                    + conn.getResponseCode() + " message: " + conn.getResponseMessage());
                conn.disconnect();
            } else {
                InputStream response = conn.getInputStream();
                result = Utils.getUtenteFromXML(response, "GetUtenteByNickResult");
                // close resource
                response.close();
                // The esito is set after closing the stream rather than before. The outcome is the
                // same, because the Utente is already fully parsed.
                result.setEsito(TipoEsito.INFO, "");
                // close connection
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        } catch (IOException e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        } catch (Exception e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        }
        return result;
    }

    /**
     * Same flow as GetUtenteById, but keyed by IP address and reading "GetUtenteByIpResult".
     */
    @Override
    public Utente GetUtenteByIp(String ip) {
        Utente result = new Utente();
        try {
            URL url = new URL("http://" + server + "/EWCRestServices/EWCRestServiceImpl.svc/getbyip/" + encodePathSegment(ip));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // required
            conn.setRequestMethod("GET");
            // accept for call result
            conn.setRequestProperty("Accept", "application/xml");
            // wait result
            if (conn.getResponseCode() != 200) {
                result.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : "
                    + conn.getResponseCode() + " message: " + conn.getResponseMessage());
                conn.disconnect();
            } else {
                InputStream response = conn.getInputStream();
                result = Utils.getUtenteFromXML(response, "GetUtenteByIpResult");
                // close resource
                response.close();
                result.setEsito(TipoEsito.INFO, "");
                // close connection
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        } catch (IOException e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        } catch (Exception e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        }
        return result;
    }

    /**
     * Deletes by id and decides success from the status code alone. The reply body is never read,
     * so the returned Utente holds nothing but its esito.
     */
    @Override
    public Utente DeleteById(String id) {
        Utente result = new Utente();
        try {
            URL url = new URL("http://" + server + "/EWCRestServices/EWCRestServiceImpl.svc/delete/" + encodePathSegment(id));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // required
            conn.setRequestMethod("GET");
            // accept for call result
            conn.setRequestProperty("Accept", "application/xml");
            // wait result
            if (conn.getResponseCode() != 200) {
                result.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : "
                    + conn.getResponseCode() + " message: " + conn.getResponseMessage());
                // close connection
                conn.disconnect();
            } else {
                // Status 200 is the only sign of success here.
                result.setEsito(TipoEsito.INFO, "");
                // close connection
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        } catch (IOException e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        } catch (Exception e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        }
        return result;
    }

    /**
     * Sends a whole user as ten path segments in a fixed order: id, nickname, annonascita, sesso,
     * indirizzoip, lon, lat, mipiace, stato, messaggiopers. That order must match the server's
     * route. The reply is parsed back into a new Utente, which the method returns.
     */
    @Override
    public Utente SaveUtente(Utente uIn) {
        Utente result = new Utente();
        try {

            String id = uIn.getId();
            // A blank id, even one made only of spaces, is sent as a single encoded space so that
            // its segment is not empty. An empty segment would leave "saveutente//…" and shift the
            // meaning of the segments after it. A null id throws here and ends as an ERROR result.
            if (id.trim().equals("")) {
                id = "%20";
            } else {
                id = encodePathSegment(id);
            }
            // The encoded texts stay here; the caller's Utente keeps its own values.
            String nickname = encodePathSegment(uIn.getNickname());
            String mipiace = encodePathSegment(uIn.getMipiace());
            String messaggiopers = encodePathSegment(uIn.getMessaggiopers());

            // lon and lat are not encoded. Any comma in their text is turned into a dot, so a
            // value printed as 12,5 is sent as 12.5. The other values go through String.valueOf
            // and then through encoding.
            String param = "saveutente/" + id + "/" + nickname + "/" + encodePathSegment(String.valueOf(uIn.getAnnonascita())) + "/" + encodePathSegment(String.valueOf(uIn.getSesso())) + "/" + encodePathSegment(String.valueOf(uIn.getIndirizzoip())) + "/" + uIn.getLon().toString().replace(',', '.') + "/" + uIn.getLat().toString().replace(',', '.') + "/" + mipiace + "/" + encodePathSegment(String.valueOf(uIn.getStato())) + "/" + messaggiopers;
            URL url = new URL("http://" + server + "/EWCRestServices/EWCRestServiceImpl.svc/" + param);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // required
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/xml");
            conn.setRequestProperty("Content-Length", "2");

            // getResponseCode below would open the connection anyway, so this call only makes the
            // opening step explicit.
            conn.connect();

            // wait result
            if (conn.getResponseCode() != 200) {
                result.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : "
                    + conn.getResponseCode() + " message: " + conn.getResponseMessage());
                // close connection
                conn.disconnect();
            } else {
                InputStream response = conn.getInputStream();
                // This parser takes no element name, unlike the lookup methods. UpdatePosition
                // uses the same one, so both operations are read with the same parser.
                result = Utils.getUtenteFromXMLSave(response);
                result.setEsito(TipoEsito.INFO, "");
                // close resource
                response.close();
                // close connection
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        } catch (IOException e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        } catch (Exception e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        }
        return result;
    }

    @Override
    public Messaggio PutMessage(String id, String messaggio) {
        return null;
    }

    @Override
    public List<Messaggio> GetMessage(String id) {
        return null;
    }

    @Override
    public List<Utente> GetRandom(String id, int maxNumUtenti, boolean loclaSearch) {
        return null;
    }

    @Override
    public List<Utente> GetUtentiByNick(String nick) {
        return null;
    }

    @Override
    public List<String> GetAddress(Double lon, Double lat) {
        return null;
    }

    @Override
    public List<POI> GetPointsOfInterest(Double lon, Double lat, int rangeMeters) {
        return null;
    }

    @Override
    public double GetActiveUsers() {
        return 0d;
    }

    @Override
    public Messaggio PutMessage(Messaggio messaggio) {
        return null;
    }

    @Override
    public List<Messaggio> GetMessageNew(String id) {
        return null;
    }

    @Override
    public List<Utente> GetUtentiByNickList(List<String> nicks, String separator) {
        return null;
    }

    @Override
    public List<Utente> GetUtentiByNickListPost(List<String> nicks, String separator) {
        return null;
    }

    @Override
    public Utente GetUtenteByNickNew(String nick) {
        return null;
    }

    @Override
    public List<Utente> GetUtentiByNickNew(String nick) {
        return null;
    }

    @Override
    public Utente SaveUtenteNew(Utente uIn) {
        return null;
    }

    @Override
    public Utente CheckNicknameNew(String nick) {
        return null;
    }

    @Override
    public Utente FindUtente(Utente nick) {
        return null;
    }

    /**
     * Reports a user's id, IP and coordinates. The reply is read with the same parser as
     * SaveUtente, and a successful result is marked INFO. A null lonUser or latUser throws inside
     * the try block, so it returns an ERROR Utente rather than propagating.
     */
    @Override
    public Utente UpdatePosition(String id, String ip, Double lonUser, Double latUser) {
        Utente result = new Utente();
        try {
            // id and ip are percent-encoded, while the coordinates go in as decimal text with a
            // dot separator, such as "9.19" and "45.46".
            URL url = new URL("http://" + server + "/EWCRestServices/EWCRestServiceImpl.svc/updateposition/"
                + encodePathSegment(id) + "/" + encodePathSegment(ip) + "/" + lonUser.toString().replace(',', '.') + "/" + latUser.toString().replace(',', '.'));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // required
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/xml");
            conn.setRequestProperty("Content-Length", "2");

            conn.connect();

            // wait result
            if (conn.getResponseCode() != 200) {
                result.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : "
                    + conn.getResponseCode() + " message: " + conn.getResponseMessage());
                // close connection
                conn.disconnect();
            } else {
                InputStream response = conn.getInputStream();
                result = Utils.getUtenteFromXMLSave(response);
                result.setEsito(TipoEsito.INFO, "");
                // close resource
                response.close();
                // close connection
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        } catch (IOException e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        } catch (Exception e) {
            result.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
        }
        return result;
    }

    /**
     * Fetches the users inside a bounding box, whose segments follow the id in the order lonMax,
     * latMax, lonMin, latMin. Errors are not thrown. Instead the list holds exactly one Utente
     * carrying ERROR, so callers must check each element's esito to tell that case from a real
     * one-user answer.
     */
    @Override
    public List<Utente> GetNeighbor(String id, Double lonMax, Double latMax, Double lonMin, Double latMin) {
        // The list starts empty and receives the single error element if something fails. A
        // successful parse replaces it entirely.
        List<Utente> result = new ArrayList<Utente>();
        try {
            URL url = new URL("http://" + server + "/EWCRestServices/EWCRestServiceImpl.svc/getneighbor/"
                + encodePathSegment(id) + "/" + lonMax.toString().replace(',', '.') + "/" + latMax.toString().replace(',', '.') + "/" + lonMin.toString().replace(',', '.') + "/" + latMin.toString().replace(',', '.'));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // required
            conn.setRequestMethod("GET");
            // accept for call result
            conn.setRequestProperty("Accept", "application/xml");
            // wait result
            if (conn.getResponseCode() != 200) {
                // A non-200 reply is reported as a one-element list, using the same message format
                // as the single-user methods.
                Utente u = new Utente();
                u.setEsito(TipoEsito.ERROR, "Failed : HTTP error code : "
                    + conn.getResponseCode() + " message: " + conn.getResponseMessage());
                result.add(u);
                conn.disconnect();
            } else {
                InputStream response = conn.getInputStream();
                // On success the list comes straight from the parser and may be empty. No esito is
                // set on its elements here.
                result = Utils.getListUtenteFromXML(response);

                // close resource
                response.close();
                // close connection
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            // Each catch block wraps its exception the same way as the HTTP error case: one Utente
            // with ERROR, added to the list being returned.
            Utente u = new Utente();
            u.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
            result.add(u);
        } catch (IOException e) {
            Utente u = new Utente();
            u.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
            result.add(u);
        } catch (Exception e) {
            Utente u = new Utente();
            u.setEsito(TipoEsito.ERROR, e.getMessage() + " "
                + Utils.stackTraceToString(e));
            result.add(u);
        }
        return result;
    }

}
