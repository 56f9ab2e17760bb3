/*
 * Runs a manual scenario that posts six text messages from three fixed sender IDs to one recipient
 * ID, waiting for the operator to press Enter between sends so each delivery can be observed.
 */
package it.jalvitra.ewc.test;

import it.jalvitra.ewc.RestClientOld;
import it.jalvitra.ewc.interfaces.IEWCRestClient;
import it.jalvitra.ewc.types.Messaggio;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Test {
	
	
	public static void main(String[] args) throws Exception {
		
		String myID = "835a7487-b0a6-4156-a999-5a6a560824c2";
		String mittente_1 = "703a14d9-645c-4d0d-bfe7-3b8474335470";
		String mittente_2 = "6a2ec9eb-e4d9-4753-b936-7ee521e9be74";
		String mittente_3 = "6edc0332-e2d1-4d4b-9a55-72b840fd251d";
		
		// -- scenario ------------------------------------------
		sendTextMessage(mittente_1, myID, "Mittente 1 - Messaggio 1");
		pause();
		sendTextMessage(mittente_2, myID, "Mittente 2 - Messaggio 1");
		pause();
		sendTextMessage(mittente_3, myID, "Mittente 3 - Messaggio 1");
		pause();
		sendTextMessage(mittente_1, myID, "Mittente 1 - Messaggio 2");
		pause();
		sendTextMessage(mittente_2, myID, "Mittente 2 - Messaggio 2");
		pause();
		sendTextMessage(mittente_1, myID, "Mittente 1 - Messaggio 3");
		
		
		
	}
	

	/**
	 * Puts the sender inside the body as sender, then the !,! marker, then the text, because
	 * Messaggio carries only a recipient id; setMessaggioNormal stores that string unchanged
	 * instead of hex-decoding it like setMessaggio.
	 */
	private static void sendTextMessage(String mittente, String destinatario, String message) {		
			
		IEWCRestClient client = RestClientOld.getInstance("www.messaging-host.example");	
		

		String SPLIT_SYMBOL = "!,!" ;
		Messaggio m = new Messaggio();					
		m.setIdDestinatario(destinatario);
		m.setMessaggioNormal(mittente+SPLIT_SYMBOL+message);						
		
		client.PutMessage(m);		
	}
	
	private static void pause() throws Exception {
		// Blocks until a line, possibly empty, is read from standard input, and the returned text
		// is ignored.
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		System.out.print("Press Anykey to Continue : ");
		br.readLine();
	}

}
