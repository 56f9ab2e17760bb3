package it.jalvitra.ewc.types;

import it.jalvitra.ewc.Utils;

import java.io.Serializable;

public class NickList implements Serializable {
	/**
	 * Contiene la lista di nickname e il separatore relativo
	 */
	private static final long serialVersionUID = 1L;
	
	private String nickList;				
	private String separator;
	
	
	public String getNickList() {
		return nickList;
	}
	public void setNickList(String nickList) {
		this.nickList = nickList;
	}
	public String getSeparator() {
		return separator;
	}
	public void setSeparator(String separator) {
		this.separator = separator;
	}


	public String toJSON(){
		String result = "{";		
				
		//ListaNick e Separatore convertiti in Esadecimali dopo il metodo convertStringToHex nella classe  Utils
		result+= "\"ListaNick\":\""+Utils.convertStringToHex(nickList)+ "\"";				
		result+= ",\"Separatore\":\""+Utils.convertStringToHex(separator)+"\"";
		result+="}";					
		
		
		return result;
	}		
}
