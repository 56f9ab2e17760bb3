/*
 * Holds one chat message with its recipient, an optional attachment, a timestamp and an outcome
 * status, and turns service strings into field values. The String setters parse '#'-separated or
 * ISO-like text and fall back to the current time or an empty body on any failure instead of
 * throwing. toJSON writes only AttachBase, IdDestinatario, IsAttachment and Messaggio, leaving Id,
 * Data and the outcome fields out.
 */
package it.jalvitra.ewc.types;

import it.jalvitra.ewc.RestClientOld;
import it.jalvitra.ewc.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Messaggio {
	
	private Date Data;
	private String IdDestinatario;
	private String Id;
	private boolean IsAttachment = false;
	private String AttachBase;
	private String Messaggio;
	private TipoEsito tipoEsito;
	private String messaggioRisultato;
	
	
	public Date getData() {
		return Data;
	}
	public void setData(Date data) {
		Data = data;
	}

	public void setDataNew(String data) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Accepts a T between date and time; the pattern requires milliseconds and is read as
			// UTC, and any parse failure or null input leaves Data at the current time.
			data = data.replace('T', ' ');
			this.Data = f.parse(data);
		}
		catch(Exception e) {
			this.Data = new Date();
		}
	}
	
	public void setData(String data) {
		try {
			// Only the part after the single '#' is parsed; "a#b#c" yields three parts and "a#"
			// yields one, because split drops trailing empty strings, so both end up as the
			// current time.
			String[] dataA = data.split("#");
			if(dataA.length == 2) {
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				this.Data = f.parse(dataA[1]);
			}
			else
			{
				this.Data = new Date();
			}
		}
		catch(Exception e) {
			this.Data = new Date();
		}
		
		
	}
	
	public String getIdDestinatario() {
		return IdDestinatario;
	}
	public void setIdDestinatario(String idDestinatario) {
		IdDestinatario = idDestinatario;
	}
	public String getId() {
		return Id;
	}
	public void setId(String id) {
		Id = id;
	}
	public boolean isAttachment() {
		return IsAttachment;
	}
	public void setIsAttachment(boolean isAttachment) {
		IsAttachment = isAttachment;
	}
	public String getAttachBase() {
		return AttachBase;
	}
	public void setAttachBase(String attachmentBase) {
		AttachBase = attachmentBase;
	}
	public String getMessaggio() {
		return Messaggio;
	}

	public void setMessaggioNormal(String messaggio) {
		Messaggio = messaggio;
	}
	
	public void setMessaggio(String messaggio) {
		try {
			// Mirrors setData: with exactly two parts, the first is run through
			// Utils.convertHexToString, and otherwise the body becomes empty.
			String[] messaggioA = messaggio.split("#");
			if(messaggioA.length == 2) {
				Messaggio = Utils.convertHexToString(messaggioA[0]);
			}
			else
			{
				Messaggio = "";
			}
		}
		catch(Exception e) {
			Messaggio = "";
		}
	}
	
	public TipoEsito getTipoEsito() {
		return tipoEsito;
	}
	public void setTipoEsito(TipoEsito tipoEsito) {
		this.tipoEsito = tipoEsito;
	}
	public void setMessaggioRisultato(String messaggioRisultato) {
		this.messaggioRisultato = messaggioRisultato;
	}
	public String getMessaggioRisultato() {
		return messaggioRisultato;
	}	
	public void setEsito(TipoEsito tipo, String messaggioRisultato) {
		this.messaggioRisultato = messaggioRisultato;
		this.tipoEsito = tipo;
	}
	
	
	public String toJSON(){
		String result = "{";		
		
		String base64Att = "";
		if(AttachBase != null && AttachBase!="")
			base64Att = AttachBase.replace("\n", "");
				
		// Only newlines are removed from the attachment, with no JSON escaping, while the other
		// strings go through escapeJson and IsAttachment is written as a bare true or false.
		result+= "\"AttachBase\":\""+base64Att+"\"";
		result+= ",\"IdDestinatario\":\""+RestClientOld.escapeJson(IdDestinatario)+"\"";
		result+= ",\"IsAttachment\":"+IsAttachment;
		result+= ",\"Messaggio\":\""+RestClientOld.escapeJson(Messaggio)+"\"";
		
		result+="}";
			
		return result;
	}
	
}
