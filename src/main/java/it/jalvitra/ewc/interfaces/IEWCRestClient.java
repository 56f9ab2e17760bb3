/*
 * Declares the client contract for a remote user and messaging service: saving, looking up,
 * checking and deleting Utente records, querying users by map bounds, at random or by a list of
 * nicknames, getting address strings and POI lists for a coordinate, counting active users, and
 * sending or fetching Messaggio objects. Several lookups come in pairs where the second carries
 * the New suffix, and the shown code gives no behavioural difference between them.
 */
package it.jalvitra.ewc.interfaces;

import it.jalvitra.ewc.types.Messaggio;
import it.jalvitra.ewc.types.POI;
import it.jalvitra.ewc.types.Utente;

import java.util.List;

public interface IEWCRestClient {
	
	Utente SaveUtente(Utente utente);
	
	Utente SaveUtenteNew(Utente utente);

	Utente GetUtenteByNick(String nick);
	
	Utente GetUtenteByNickNew(String nick);
	
	List<Utente> GetUtentiByNick(String nick);
	
	List<Utente> GetUtentiByNickNew(String nick);
	
	Utente CheckNickname(String nick);
	
	Utente CheckNicknameNew(String nick);
	
	Utente FindUtente(Utente ut);
	
	Utente GetUtenteById(String id);

	Utente GetUtenteByIp(String ip);
		
	Utente DeleteById(String id);
	
	List<Utente> GetNeighbor(String locale,Double lonLeft,Double latLeft,Double lonRight,Double latRight);
	
	List<Utente> GetRandom(String locale,int max,boolean onLine);
	
	List<String> GetAddress(Double lat ,Double lon );
	
	List<POI> GetPointsOfInterest(Double lat ,Double lon ,int range);
	
	double GetActiveUsers();
	
	Messaggio PutMessage(Messaggio msg);
	
	Messaggio PutMessage(String from, String to);
		
	List<Messaggio> GetMessage(String id);
	
	List<Messaggio> GetMessageNew(String id);
	
	Utente UpdatePosition(String id, String ip,Double lon,Double lat); 
	
	List<Utente> GetUtentiByNickList(List<String> nickList,String separator);
	
	List<Utente> GetUtentiByNickListPost(List<String> nickList,String separator);

}
