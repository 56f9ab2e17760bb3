/*
 * Holds one user record of mostly string fields, a modification date, Double coordinates and an
 * outcome status set after a service call. toJSON builds the request body by hand and escapes
 * every string field through RestClientOld.escapeJson. The String overloads of setDatamodifica,
 * setLon and setLat parse service text into typed fields. The XmlRootElement annotation lets JAXB
 * treat the class as a root element.
 */
package it.jalvitra.ewc.types;

import it.jalvitra.ewc.RestClientOld;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Utente implements Serializable {
	
	private String id;
	private String nickname;
	private String annonascita;
	private String sesso;
	private String indirizzoip;
	private Date datamodifica;
	private Double lon;
	private Double lat;
	private String mipiace;
	private String stato;
	private String messaggiopers;
	private String locale;
	private String telefono;
	private String IMEI;
	private String mail;
	
	private TipoEsito tipoEsito;
	private String messaggioRisultato;
	
	/**
	 * Keys and order are fixed here; datamodifica, tipoEsito and messaggioRisultato are never
	 * written, so a round trip through this JSON loses them.
	 */
	public String toJSON(){
		String result = "{";		
		
		result+= "\"id\":\""+RestClientOld.escapeJson(id)+"\"";
		result+= ",\"nickname\":\""+RestClientOld.escapeJson(nickname)+"\"";
		result+= ",\"locale\":\""+RestClientOld.escapeJson(locale)+"\"";			
		result+= ",\"annonascita\":\""+RestClientOld.escapeJson(annonascita)+"\"";
		result+= ",\"sesso\":\""+RestClientOld.escapeJson(sesso)+"\"";
		result+= ",\"indirizzoip\":\""+RestClientOld.escapeJson(indirizzoip)+"\"";
		
		// Coordinates are written as bare JSON numbers only when non-null, so a missing lon or lat
		// leaves the key out entirely; a value of 12.5 becomes "lon":12.5, with any comma turned
		// into a point.
		if(lon!=null && lon!=Double.NaN ) result+= ",\"lon\":"+lon.toString().replace(',', '.');
		if(lat!=null && lat!=Double.NaN) result+= ",\"lat\":"+lat.toString().replace(',', '.');
			
		result+= ",\"mipiace\":\""+RestClientOld.escapeJson(mipiace)+"\"";
		result+= ",\"stato\":\""+RestClientOld.escapeJson(stato)+"\"";				
		result+= ",\"messaggiopers\":\""+RestClientOld.escapeJson(messaggiopers)+"\"";				
		result+= ",\"telefono\":\""+RestClientOld.escapeJson(telefono)+"\"";
		result+= ",\"mail\":\""+RestClientOld.escapeJson(mail)+"\"";
		result+= ",\"IMEI\":\""+RestClientOld.escapeJson(IMEI)+"\"";
		result+="}";
		return result;
	}
	
	public String getLocale() {
		return locale;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getAnnonascita() {
		return annonascita;
	}
	public void setAnnonascita(String annonascita) {
		this.annonascita = annonascita;
	}
	public String getSesso() {
		return sesso;
	}
	public void setSesso(String sesso) {
		this.sesso = sesso;
	}
	public String getIndirizzoip() {
		return indirizzoip;
	}
	public void setIndirizzoip(String indirizzoip) {
		this.indirizzoip = indirizzoip;
	}
	public Date getDatamodifica() {
		return datamodifica;
	}
	public void setDatamodifica(Date datamoficica) {
		this.datamodifica = datamoficica;
	}
	
	/**
	 * No time zone is set, so the text is read in the JVM default zone, unlike Messaggio, which
	 * parses as UTC; a T separator is accepted, but input lacking the .SSS fraction, or null,
	 * fails and sets the current time.
	 */
	public void setDatamodifica(String datamodifica) {
		try {
			String s= datamodifica.replace('T', ' ');
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			this.datamodifica = f.parse(s);
		}
		catch(Exception e) {
			this.datamodifica = new Date();
		}
	}
	
	public Double getLon() {
		return lon;
	}
	public void setLon(Double lon) {
		this.lon = lon;
	}	
	
	/**
	 * "12.5" sets 12.5; "12,5", an empty string or null throw a NumberFormatException with an
	 * Italian message and leave the previous longitude in place.
	 */
	public void setLon(String lon) throws NumberFormatException{
		try {
			this.lon = Double.parseDouble(lon);
		}
		catch (Exception e) {
			throw new NumberFormatException("Attenzione non è stato possibile convertire la longitudine!");
		}
	}
	
	public Double getLat() {
		return lat;
	}
	public void setLat(Double lat) {
		this.lat = lat;
	}
	
	/**
	 * Same rule as setLon: any parse failure is rethrown as NumberFormatException and the field
	 * keeps its old value.
	 */
	public void setLat(String lat) throws NumberFormatException{
		try {
			this.lat = Double.parseDouble(lat); 
		}
		catch (Exception e) {
			throw new NumberFormatException("Attenzione non è stato possibile convertire la latitudine!");
		}
	}

	
	public String getMipiace() {
		return mipiace;
	}
	public void setMipiace(String mipiace) {
		this.mipiace = mipiace;
	}
	public String getStato() {
		return stato;
	}
	public void setStato(String stato) {
		this.stato = stato;
	}
	public String getMessaggiopers() {
		return messaggiopers;
	}
	public void setMessaggiopers(String messaggiopers) {
		this.messaggiopers = messaggiopers;
	}
	public String getTelefono() {
		return telefono;
	}
	public void setTelefono(String tel) {
		telefono = tel;
	}
	public String getMail() {
		return mail;
	}
	public void setMail(String m) {
		mail = m;
	}
	public String getIMEI() {
		return IMEI;
	}
	public void setIMEI(String i) {
		IMEI = i;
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
	/**
	 * Sets both outcome fields in one call so callers record the result level and its text
	 * together.
	 */
	public void setEsito(TipoEsito tipo, String messaggioRisultato) {
		this.messaggioRisultato = messaggioRisultato;
		this.tipoEsito = tipo;
	}
}
