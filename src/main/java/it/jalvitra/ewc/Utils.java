/*
 * Converts XML response bodies read from an InputStream into the program's own values: a number,
 * address strings, POI objects, Messaggio lists and Utente objects or lists, along with hex/text
 * conversion and stack-trace text. Each XML method builds a fresh DOM with a default
 * DocumentBuilderFactory and normalizes it. It then finds elements by tag name and reads the first
 * child node of each named field element as that field's text. A field read inside its own empty
 * catch is optional and stays unset when absent. A field read outside one is required, so a
 * missing element throws out through the outer catch, which rethrows unchanged. Items that are
 * read get esito INFO with empty text, while "nothing read" comes back as a placeholder object
 * with esito WARNING and a message. getListMessaggioFromXMLNew decodes message text through
 * convertHexToString, the inverse of convertStringToHex.
 */
package it.jalvitra.ewc;

import it.jalvitra.ewc.types.Messaggio;
import it.jalvitra.ewc.types.POI;
import it.jalvitra.ewc.types.TipoEsito;
import it.jalvitra.ewc.types.Utente;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless holder of static helpers: there are no fields, so the methods share nothing between
 * calls and can be called in any order.
 */
public class Utils {

	/**
	 * Parses the text of the first GetActiveUsersResult found under each GetActiveUsersResponse
	 * element as a double and keeps the last one processed. With no response element the loop
	 * never runs and 0 is returned. A response lacking a result child, or with an empty result,
	 * throws NullPointerException, and non-numeric text throws NumberFormatException. Example: a
	 * single response whose result is "12" gives s=0, which passes the check, so the method
	 * returns 12.0.
	 */
	public static double getNumberFromXML(InputStream in) throws Exception {
		double result = 0;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			// Normalizing merges adjacent text nodes, so the later getChildNodes().item(0) reads
			// carry a leaf element's whole text rather than a fragment.
			doc.getDocumentElement().normalize();
			NodeList nodeLst = doc.getElementsByTagName("GetActiveUsersResponse");
			for (int s = 0; s < nodeLst.getLength(); s++) {
				// The element at index 2 is passed over, which changes which response wins when
				// there are several. With exactly three responses the value comes from index 1.
				// With four it comes from index 3, because that one overwrites index 1.
				if (s != 2) {
					Node fstNode = nodeLst.item(s);
					if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
						Element fstElmnt = (Element) fstNode;
						Element fstNmElmnt = (Element) fstElmnt.getElementsByTagName("GetActiveUsersResult").item(0);
						result = Double.parseDouble(fstNmElmnt.getChildNodes().item(0).getNodeValue());
					}
				}
			}
			return result;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns the formatted_address text of each result element in document order. The list is
	 * empty when there are no result elements. A result with no formatted_address child, or with
	 * an empty one, throws NullPointerException and the partial list is lost.
	 */
	public static List<String> getAddressFromXML(InputStream in) throws Exception {
		List<String> lista = new ArrayList<String>();
		try {
			// Create a builder factory
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Create the builder and parse the file
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			doc.getDocumentElement().normalize();
			// getElementsByTagName on the document searches every depth, so result elements nested
			// inside other elements are collected too.
			NodeList nodeLst = doc.getElementsByTagName("result");
			for (int s = 0; s < nodeLst.getLength(); s++) {
					Node fstNode = nodeLst.item(s);
					if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
						Element fstElmnt = (Element) fstNode;
						Element fstNmElmnt = (Element) fstElmnt.getElementsByTagName("formatted_address").item(0);
						lista.add(fstNmElmnt.getChildNodes().item(0).getNodeValue());
					}
			}
			return lista;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Builds one POI per result element from the first name, vicinity and icon descendants, all
	 * three required. Any missing or empty one throws NullPointerException and discards the list.
	 * The vicinity text goes in as the constructor's first argument, named address, followed by
	 * name and then icon.
	 */
	public static List<POI> getPOIFromXML(InputStream in) throws Exception {
		List<POI> lista = new ArrayList<POI>();
		try {
			// Create a builder factory
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Create the builder and parse the file
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			doc.getDocumentElement().normalize();
			NodeList nodeLst = doc.getElementsByTagName("result");
			for (int s = 0; s < nodeLst.getLength(); s++) {
				Node fstNode = nodeLst.item(s);
				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
					Element fstElmnt = (Element) fstNode;
					// The lookup runs on the result element, so it matches any descendant named
					// name at any depth and takes the first one in document order.
					NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("name");
					Element fstNmElmnt = (Element) fstNmElmntLst.item(0);
					NodeList fstNm = fstNmElmnt.getChildNodes();
					String name = fstNm.item(0).getNodeValue();
					NodeList lstNmElmntLst = fstElmnt.getElementsByTagName("vicinity");
					Element lstNmElmnt = (Element) lstNmElmntLst.item(0);
					NodeList lstNm = lstNmElmnt.getChildNodes();
					String address = lstNm.item(0).getNodeValue();
					Element trdNmElmnt = (Element) fstElmnt.getElementsByTagName("icon").item(0);
					NodeList trdNm = trdNmElmnt.getChildNodes();
					String icon = trdNm.item(0).getNodeValue();
					lista.add(new POI(address, name, icon));
				}
			}
			return lista;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Renders the exception's full printed trace, including any cause chain that printStackTrace
	 * emits, into an in-memory writer and returns it as one string, ready for logging or for
	 * placing in a message.
	 */
	public static String stackTraceToString(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Creates one Messaggio per a:string element, all marked INFO. An element with no child node
	 * is still added, just without text, so the list length equals the number of a:string
	 * elements. With none, an empty list is returned.
	 */
	public static List<Messaggio> getListMessaggioFromXML(InputStream in) throws Exception {
		List<Messaggio> lista = new ArrayList<Messaggio>();
		try {
			// Create a builder factory
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Create the builder and parse the file
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			doc.getDocumentElement().normalize();
			// A default factory is not namespace aware, so the tag name is compared as the literal
			// qualified name and the "a:" prefix must match the response exactly.
			NodeList nodeLst = doc.getElementsByTagName("a:string");

			for (int s = 0; s < nodeLst.getLength(); s++) {
				Messaggio msg = new Messaggio();
				Node fstNode = nodeLst.item(s);
				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
					Element fstElmnt = (Element) fstNode;
					try {
						// The same text is passed to both setMessaggio and setData. An empty
						// element has no first child, so the NullPointerException lands in the
						// empty catch and neither setter runs.
						String messaggio = fstElmnt.getFirstChild().getNodeValue();
						msg.setMessaggio(messaggio);
						msg.setData(messaggio);
					} catch (Exception e) {
					}
					msg.setEsito(TipoEsito.INFO, "");
					lista.add(msg);
				}
			}
			return lista;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Example: "é" is encoded as UTF-8 bytes 0xC3 0xA9 and comes out as "c3a9". An empty string
	 * gives an empty result, and the digits are always lowercase.
	 */
	public static String convertStringToHex(String str) {

		// Each UTF-8 byte is two hex digits, so the text reads back in pairs.
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);

		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xff turns a negative Java byte into 0..255, so %02x writes exactly two
			// digits per byte, for instance -61 becomes 195 and then "c3".
			hex.append(String.format("%02x", bytes[i] & 0xff));
		}

		return hex.toString();

	}

	/**
	 * Reads the input two characters at a time as hex bytes and decodes them as UTF-8. The loop
	 * stops at length-1, so an odd trailing character is dropped: "abc" yields the single byte
	 * 0xAB. A pair that is not hex throws NumberFormatException. An empty input gives an empty
	 * string.
	 */
	public static String convertHexToString(String hex) {

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		// 49204c6f7665204a617661 split into two characters 49, 20, 4c...
		for (int i = 0; i < hex.length() - 1; i += 2) {

			// grab the hex in pairs
			String output = hex.substring(i, (i + 2));
			// convert hex to decimal
			int decimal = Integer.parseInt(output, 16);
			// convert the decimal to a byte of the text
			bytes.write(decimal);
		}

		// The UTF-8 decoder puts U+FFFD in place of malformed sequences instead of throwing.
		// Example: "e9" alone is one byte 0xE9, which is not valid UTF-8, so the decode contains
		// U+FFFD and the ISO-8859-1 path turns it into "é". ISO-8859-1 maps every byte to one
		// character, so that second decode cannot fail. Text whose valid UTF-8 really contains
		// U+FFFD also takes that path.
		String res = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		// Text that is no UTF-8, one pair a character up to 255, reads as one character a pair.
		if (res.indexOf('\uFFFD') >= 0)
			res = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
		return res;

	}

	/**
	 * Reads users from the first rootElem element, putting tagPrefix in front of every tag name.
	 * Example: tagPrefix "a:" looks for a:utenti, a:id, a:lat and so on, and an empty prefix reads
	 * unprefixed tags. Required fields are id, lat, lon and nickname, plus the messaggiopers
	 * element itself. A missing one throws and loses the whole list. The returned list is never
	 * empty: when nothing is read it holds one WARNING Utente, so callers must check esito rather
	 * than the size.
	 */
	public static List<Utente> getListUtenteFromXML(InputStream in, String rootElem, String tagPrefix) throws Exception {
		List<Utente> lista = new ArrayList<Utente>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			doc.getDocumentElement().normalize();
			NodeList nodes = doc.getElementsByTagName(rootElem);
			// When several rootElem elements exist, only the first one is searched for users.
			if (nodes.getLength() > 0) {
				Node node = nodes.item(0);
				NodeList nodeLst = ((Element) node).getElementsByTagName(tagPrefix + "utenti");
				for (int s = 0; s < nodeLst.getLength(); s++) {
					Utente u = new Utente();
					Node fstNode = nodeLst.item(s);
					if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
						Element fstElmnt = (Element) fstNode;
						try {
							NodeList fstNmElmntLst = fstElmnt.getElementsByTagName(tagPrefix + "annonascita");
							Element fstNmElmnt = (Element) fstNmElmntLst.item(0);
							NodeList fstNm = fstNmElmnt.getChildNodes();
							u.setAnnonascita(fstNm.item(0).getNodeValue());
						} catch (Exception e) {
						}
						try {
							NodeList lstNmElmntLst = fstElmnt.getElementsByTagName(tagPrefix + "datamodifica");
							Element lstNmElmnt = (Element) lstNmElmntLst.item(0);
							NodeList lstNm = lstNmElmnt.getChildNodes();
							u.setDatamodifica(lstNm.item(0).getNodeValue());
						} catch (Exception e) {
						}
						// id, like lat, lon and nickname below, sits outside any try. A user
						// element without it throws NullPointerException out of the method instead
						// of being skipped.
						NodeList trdNmElmntLst = fstElmnt.getElementsByTagName(tagPrefix + "id");
						Element trdNmElmnt = (Element) trdNmElmntLst.item(0);
						NodeList trdNm = trdNmElmnt.getChildNodes();
						u.setId(trdNm.item(0).getNodeValue());
						try {
							NodeList qNmElmntLst = fstElmnt.getElementsByTagName(tagPrefix + "indirizzoip");
							Element qNmElmnt = (Element) qNmElmntLst.item(0);
							NodeList qNm = qNmElmnt.getChildNodes();
							u.setIndirizzoip(qNm.item(0).getNodeValue());
						} catch (Exception e) {
						}
						NodeList qiNmElmntLst = fstElmnt.getElementsByTagName(tagPrefix + "lat");
						Element qiNmElmnt = (Element) qiNmElmntLst.item(0);
						NodeList qiNm = qiNmElmnt.getChildNodes();
						u.setLat(qiNm.item(0).getNodeValue());
						try {
							NodeList dodNmElmntLst = fstElmnt.getElementsByTagName(tagPrefix + "locale");
							Element dodNmElmnt = (Element) dodNmElmntLst.item(0);
							NodeList dodNm = dodNmElmnt.getChildNodes();
							u.setLocale(dodNm.item(0).getNodeValue());
						} catch (Exception e) {
						}
						NodeList sNmElmntLst = fstElmnt.getElementsByTagName(tagPrefix + "lon");
						Element sNmElmnt = (Element) sNmElmntLst.item(0);
						NodeList sNm = sNmElmnt.getChildNodes();
						u.setLon(sNm.item(0).getNodeValue());
						// The messaggiopers element lookup is outside the try, so the element must
						// exist. Only its text is optional: an empty element leaves the field
						// unset, while a missing element throws.
						NodeList stNmElmntLst = fstElmnt.getElementsByTagName(tagPrefix + "messaggiopers");
						Element stNmElmnt = (Element) stNmElmntLst.item(0);
						NodeList stNm = stNmElmnt.getChildNodes();
						try {
							u.setMessaggiopers(stNm.item(0).getNodeValue());
						} catch (Exception e) {
						}
						try {
							NodeList oNmElmntLst = fstElmnt.getElementsByTagName(tagPrefix + "mipiace");
							Element oNmElmnt = (Element) oNmElmntLst.item(0);
							NodeList oNm = oNmElmnt.getChildNodes();
							u.setMipiace(oNm.item(0).getNodeValue());
						} catch (Exception e) {
						}
						NodeList nNmElmntLst = fstElmnt.getElementsByTagName(tagPrefix + "nickname");
						Element nNmElmnt = (Element) nNmElmntLst.item(0);
						NodeList nNm = nNmElmnt.getChildNodes();
						u.setNickname(nNm.item(0).getNodeValue());
						try {
							NodeList dNmElmntLst = fstElmnt.getElementsByTagName(tagPrefix + "sesso");
							Element dNmElmnt = (Element) dNmElmntLst.item(0);
							NodeList dNm = dNmElmnt.getChildNodes();
							u.setSesso(dNm.item(0).getNodeValue());
						} catch (Exception e) {
						}
						try {
							NodeList uNmElmntLst = fstElmnt.getElementsByTagName(tagPrefix + "stato");
							Element uNmElmnt = (Element) uNmElmntLst.item(0);
							NodeList uNm = uNmElmnt.getChildNodes();
							u.setStato(uNm.item(0).getNodeValue());
						} catch (Exception e) {
						}
						try {
							NodeList uNmElmntLst = fstElmnt.getElementsByTagName(tagPrefix + "telefono");
							Element uNmElmnt = (Element) uNmElmntLst.item(0);
							NodeList uNm = uNmElmnt.getChildNodes();
							u.setTelefono(uNm.item(0).getNodeValue());
						} catch (Exception e) {
						}
						try {
							NodeList uNmElmntLst = fstElmnt.getElementsByTagName(tagPrefix + "mail");
							Element uNmElmnt = (Element) uNmElmntLst.item(0);
							NodeList uNm = uNmElmnt.getChildNodes();
							u.setMail(uNm.item(0).getNodeValue());
						} catch (Exception e) {
						}
						try {
							NodeList uNmElmntLst = fstElmnt.getElementsByTagName(tagPrefix + "IMEI");
							Element uNmElmnt = (Element) uNmElmntLst.item(0);
							NodeList uNm = uNmElmnt.getChildNodes();
							u.setIMEI(uNm.item(0).getNodeValue());
						} catch (Exception e) {
						}
						u.setEsito(TipoEsito.INFO, "");
						lista.add(u);
					}
				}
				// An empty match list is turned into a single placeholder carrying the no-user
				// warning, the same result as a missing root element further down.
				if (lista.isEmpty()) {
					Utente ut = new Utente();
					ut.setEsito(TipoEsito.WARNING, "Nessun utente trovato per i filtri specificati.");
					lista.add(ut);
					return lista;
				}
				return lista;
			}
			Utente ut = new Utente();
			ut.setEsito(TipoEsito.WARNING, "Nessun utente trovato per i filtri specificati.");
			lista.add(ut);
			return lista;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Unscoped, unprefixed variant of the overload above. It collects "utenti" elements anywhere
	 * in the document, not just under one root. It has the same required fields (id, lat, lon,
	 * nickname and the messaggiopers element) and the same single WARNING placeholder when no user
	 * element exists.
	 */
	public static List<Utente> getListUtenteFromXML(InputStream in) throws Exception {
		List<Utente> lista = new ArrayList<Utente>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			doc.getDocumentElement().normalize();
			// Without a root to scope the search, utenti elements nested at any depth, including
			// inside one another, each produce a user.
			NodeList nodeLst = doc.getElementsByTagName("utenti");
			for (int s = 0; s < nodeLst.getLength(); s++) {
				Utente u = new Utente();
				Node fstNode = nodeLst.item(s);
				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
					Element fstElmnt = (Element) fstNode;
					try {
						NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("annonascita");
						Element fstNmElmnt = (Element) fstNmElmntLst.item(0);
						NodeList fstNm = fstNmElmnt.getChildNodes();
						u.setAnnonascita(fstNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList lstNmElmntLst = fstElmnt.getElementsByTagName("datamodifica");
						Element lstNmElmnt = (Element) lstNmElmntLst.item(0);
						NodeList lstNm = lstNmElmnt.getChildNodes();
						u.setDatamodifica(lstNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					NodeList trdNmElmntLst = fstElmnt.getElementsByTagName("id");
					Element trdNmElmnt = (Element) trdNmElmntLst.item(0);
					NodeList trdNm = trdNmElmnt.getChildNodes();
					u.setId(trdNm.item(0).getNodeValue());
					try {
						NodeList qNmElmntLst = fstElmnt.getElementsByTagName("indirizzoip");
						Element qNmElmnt = (Element) qNmElmntLst.item(0);
						NodeList qNm = qNmElmnt.getChildNodes();
						u.setIndirizzoip(qNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					NodeList qiNmElmntLst = fstElmnt.getElementsByTagName("lat");
					Element qiNmElmnt = (Element) qiNmElmntLst.item(0);
					NodeList qiNm = qiNmElmnt.getChildNodes();
					u.setLat(qiNm.item(0).getNodeValue());
					try {
						NodeList dodNmElmntLst = fstElmnt.getElementsByTagName("locale");
						Element dodNmElmnt = (Element) dodNmElmntLst.item(0);
						NodeList dodNm = dodNmElmnt.getChildNodes();
						u.setLocale(dodNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					NodeList sNmElmntLst = fstElmnt.getElementsByTagName("lon");
					Element sNmElmnt = (Element) sNmElmntLst.item(0);
					NodeList sNm = sNmElmnt.getChildNodes();
					u.setLon(sNm.item(0).getNodeValue());
					NodeList stNmElmntLst = fstElmnt.getElementsByTagName("messaggiopers");
					Element stNmElmnt = (Element) stNmElmntLst.item(0);
					NodeList stNm = stNmElmnt.getChildNodes();
					try {
						u.setMessaggiopers(stNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList oNmElmntLst = fstElmnt.getElementsByTagName("mipiace");
						Element oNmElmnt = (Element) oNmElmntLst.item(0);
						NodeList oNm = oNmElmnt.getChildNodes();
						u.setMipiace(oNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					NodeList nNmElmntLst = fstElmnt.getElementsByTagName("nickname");
					Element nNmElmnt = (Element) nNmElmntLst.item(0);
					NodeList nNm = nNmElmnt.getChildNodes();
					u.setNickname(nNm.item(0).getNodeValue());
					try {
						NodeList dNmElmntLst = fstElmnt.getElementsByTagName("sesso");
						Element dNmElmnt = (Element) dNmElmntLst.item(0);
						NodeList dNm = dNmElmnt.getChildNodes();
						u.setSesso(dNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList uNmElmntLst = fstElmnt.getElementsByTagName("stato");
						Element uNmElmnt = (Element) uNmElmntLst.item(0);
						NodeList uNm = uNmElmnt.getChildNodes();
						u.setStato(uNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList uNmElmntLst = fstElmnt.getElementsByTagName("telefono");
						Element uNmElmnt = (Element) uNmElmntLst.item(0);
						NodeList uNm = uNmElmnt.getChildNodes();
						u.setTelefono(uNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList uNmElmntLst = fstElmnt.getElementsByTagName("mail");
						Element uNmElmnt = (Element) uNmElmntLst.item(0);
						NodeList uNm = uNmElmnt.getChildNodes();
						u.setMail(uNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList uNmElmntLst = fstElmnt.getElementsByTagName("IMEI");
						Element uNmElmnt = (Element) uNmElmntLst.item(0);
						NodeList uNm = uNmElmnt.getChildNodes();
						u.setIMEI(uNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					u.setEsito(TipoEsito.INFO, "");
					lista.add(u);
				}
			}
			if (lista.isEmpty()) {
				Utente ut = new Utente();
				ut.setEsito(TipoEsito.WARNING, "Nessun utente trovato per i filtri specificati.");
				lista.add(ut);
				return lista;
			}
			return lista;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Checks the text of the first rootElem element against the exact, case-sensitive string
	 * "VALIDO". On a match the returned Utente is marked INFO; otherwise it is marked WARNING with
	 * the nickname-already-exists message. No user fields are filled. If no rootElem element
	 * exists, item(0) is null, and if it is empty it has no first child; either way the method
	 * throws NullPointerException.
	 */
	public static Utente getCheckFromXML(InputStream in, String rootElem) throws Exception {
		Utente u = new Utente();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			doc.getDocumentElement().normalize();
			NodeList nodeLst = doc.getElementsByTagName(rootElem);
			Boolean valido = false;
			// The comparison result is stored in valido and chooses the branch in the same
			// expression. Anything other than "VALIDO", such as "valido" or text with surrounding
			// spaces, takes the warning branch.
			if (!(valido = nodeLst.item(0).getFirstChild().getNodeValue().equals("VALIDO"))) {
				u = new Utente();
				u.setEsito(TipoEsito.WARNING, "Nickname non valido poichè già esistente.");
			} else {
				u.setEsito(TipoEsito.INFO, "");
			}

			return u;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Fills one Utente from each rootElem element using unprefixed field names. Every matching
	 * element writes into the same object, so with several matches the last one's values win, and
	 * optional fields it lacks keep earlier values. A missing annonascita element or a missing id
	 * returns a fresh WARNING Utente at once. A missing lat, lon, nickname or messaggiopers
	 * element throws instead.
	 */
	public static Utente getUtenteFromXMLPost(InputStream in, String rootElem) throws Exception {
		Utente u = new Utente();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			doc.getDocumentElement().normalize();
			NodeList nodeLst = doc.getElementsByTagName(rootElem);
			Boolean letto = false;
			for (int s = 0; s < nodeLst.getLength(); s++) {
				Node fstNode = nodeLst.item(s);
				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
					Element fstElmnt = (Element) fstNode;
					NodeList fstNmElmntLst =fstElmnt.getElementsByTagName("annonascita");
					Element fstNmElmnt = (Element) fstNmElmntLst.item(0);
					// The annonascita element acts as the marker that a user is present: without
					// it the method stops at once and returns the no-user warning, even if later
					// rootElem elements hold users.
					if(fstNmElmnt==null){
						u = new Utente();
						u.setEsito(TipoEsito.WARNING, "Nessun utente trovato per i filtri specificati.");
						return u;
					}
					NodeList fstNm = fstNmElmnt.getChildNodes();
					try {
						u.setAnnonascita(fstNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList lstNmElmntLst = fstElmnt.getElementsByTagName("datamodifica");
						Element lstNmElmnt = (Element) lstNmElmntLst.item(0);
						NodeList lstNm = lstNmElmnt.getChildNodes();
						u.setDatamodifica(lstNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					// Unlike the other user readers, a missing or empty id lands in this catch and
					// becomes a WARNING result instead of an exception. The indirizzoip lookup is
					// nested inside with its own catch, so its failure never reaches this handler.
					try{
						NodeList trdNmElmntLst = fstElmnt.getElementsByTagName("id");
						Element trdNmElmnt = (Element) trdNmElmntLst.item(0);
						NodeList trdNm = trdNmElmnt.getChildNodes();
						u.setId(trdNm.item(0).getNodeValue());
						try {
							NodeList qNmElmntLst = fstElmnt.getElementsByTagName("indirizzoip");
							Element qNmElmnt = (Element) qNmElmntLst.item(0);
							NodeList qNm = qNmElmnt.getChildNodes();
							u.setIndirizzoip(qNm.item(0).getNodeValue());
						} catch (Exception e) {
						}
					}
					catch(Exception e){

						u = new Utente();
						u.setEsito(TipoEsito.WARNING, "Nessun utente trovato per i filtri specificati.");
						return u;
					}
					NodeList qiNmElmntLst = fstElmnt.getElementsByTagName("lat");
					Element qiNmElmnt = (Element) qiNmElmntLst.item(0);
					NodeList qiNm = qiNmElmnt.getChildNodes();
					u.setLat(qiNm.item(0).getNodeValue());
					NodeList sNmElmntLst = fstElmnt.getElementsByTagName("lon");
					Element sNmElmnt = (Element) sNmElmntLst.item(0);
					NodeList sNm = sNmElmnt.getChildNodes();
					u.setLon(sNm.item(0).getNodeValue());
					try {
						NodeList dodNmElmntLst = fstElmnt.getElementsByTagName("locale");
						Element dodNmElmnt = (Element) dodNmElmntLst.item(0);
						NodeList dodNm = dodNmElmnt.getChildNodes();
						u.setLocale(dodNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					NodeList stNmElmntLst = fstElmnt.getElementsByTagName("messaggiopers");
					Element stNmElmnt = (Element) stNmElmntLst.item(0);
					NodeList stNm = stNmElmnt.getChildNodes();
					try {
						u.setMessaggiopers(stNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList oNmElmntLst = fstElmnt.getElementsByTagName("mipiace");
						Element oNmElmnt = (Element) oNmElmntLst.item(0);
						NodeList oNm = oNmElmnt.getChildNodes();
						u.setMipiace(oNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					NodeList nNmElmntLst = fstElmnt.getElementsByTagName("nickname");
					Element nNmElmnt = (Element) nNmElmntLst.item(0);
					NodeList nNm = nNmElmnt.getChildNodes();
					u.setNickname(nNm.item(0).getNodeValue());
					try {
						NodeList dNmElmntLst = fstElmnt.getElementsByTagName("sesso");
						Element dNmElmnt = (Element) dNmElmntLst.item(0);
						NodeList dNm = dNmElmnt.getChildNodes();
						u.setSesso(dNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList uNmElmntLst = fstElmnt.getElementsByTagName("stato");
						Element uNmElmnt = (Element) uNmElmntLst.item(0);
						NodeList uNm = uNmElmnt.getChildNodes();
						u.setStato(uNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList uNmElmntLst = fstElmnt.getElementsByTagName("telefono");
						Element uNmElmnt = (Element) uNmElmntLst.item(0);
						NodeList uNm = uNmElmnt.getChildNodes();
						u.setTelefono(uNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList uNmElmntLst = fstElmnt.getElementsByTagName("mail");
						Element uNmElmnt = (Element) uNmElmntLst.item(0);
						NodeList uNm = uNmElmnt.getChildNodes();
						u.setMail(uNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList uNmElmntLst = fstElmnt.getElementsByTagName("IMEI");
						Element uNmElmnt = (Element) uNmElmntLst.item(0);
						NodeList uNm = uNmElmnt.getChildNodes();
						u.setIMEI(uNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					u.setEsito(TipoEsito.INFO, "");
					letto = true;
				}
			}
			// letto stays false when no rootElem element was processed, so a document without the
			// root yields the no-user warning rather than an empty INFO Utente.
			if(!letto){
				u = new Utente();
				u.setEsito(TipoEsito.WARNING, "Nessun utente trovato per i filtri specificati.");
			}
			return u;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Same flow as getUtenteFromXMLPost but every field tag carries the literal "a:" prefix. Here
	 * id is not inside a try, so a missing or empty a:id throws NullPointerException instead of
	 * returning the warning. A missing a:annonascita still returns the no-user warning early.
	 */
	public static Utente getUtenteFromXML(InputStream in, String rootElem) throws Exception {
		Utente u = new Utente();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			doc.getDocumentElement().normalize();
			NodeList nodeLst = doc.getElementsByTagName(rootElem);
			Boolean letto = false;
			for (int s = 0; s < nodeLst.getLength(); s++) {
				Node fstNode = nodeLst.item(s);
				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
					Element fstElmnt = (Element) fstNode;
					// Because the factory is not namespace aware, "a:annonascita" matches only
					// elements written with exactly that prefix. An unprefixed annonascita is not
					// found and triggers the early warning.
					NodeList fstNmElmntLst =fstElmnt.getElementsByTagName("a:annonascita");
					Element fstNmElmnt = (Element) fstNmElmntLst.item(0);
					if(fstNmElmnt==null){
						u = new Utente();
						u.setEsito(TipoEsito.WARNING, "Nessun utente trovato per i filtri specificati.");
						return u;
					}
					NodeList fstNm = fstNmElmnt.getChildNodes();
					try {
						u.setAnnonascita(fstNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList lstNmElmntLst = fstElmnt.getElementsByTagName("a:datamodifica");
						Element lstNmElmnt = (Element) lstNmElmntLst.item(0);
						NodeList lstNm = lstNmElmnt.getChildNodes();
						u.setDatamodifica(lstNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					NodeList trdNmElmntLst = fstElmnt.getElementsByTagName("a:id");
					Element trdNmElmnt = (Element) trdNmElmntLst.item(0);
					NodeList trdNm = trdNmElmnt.getChildNodes();
					u.setId(trdNm.item(0).getNodeValue());
					try {
						NodeList qNmElmntLst = fstElmnt.getElementsByTagName("a:indirizzoip");
						Element qNmElmnt = (Element) qNmElmntLst.item(0);
						NodeList qNm = qNmElmnt.getChildNodes();
						u.setIndirizzoip(qNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					NodeList qiNmElmntLst = fstElmnt.getElementsByTagName("a:lat");
					Element qiNmElmnt = (Element) qiNmElmntLst.item(0);
					NodeList qiNm = qiNmElmnt.getChildNodes();
					u.setLat(qiNm.item(0).getNodeValue());
					NodeList sNmElmntLst = fstElmnt.getElementsByTagName("a:lon");
					Element sNmElmnt = (Element) sNmElmntLst.item(0);
					NodeList sNm = sNmElmnt.getChildNodes();
					u.setLon(sNm.item(0).getNodeValue());
					try {
						NodeList dodNmElmntLst = fstElmnt.getElementsByTagName("a:locale");
						Element dodNmElmnt = (Element) dodNmElmntLst.item(0);
						NodeList dodNm = dodNmElmnt.getChildNodes();
						u.setLocale(dodNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					NodeList stNmElmntLst = fstElmnt.getElementsByTagName("a:messaggiopers");
					Element stNmElmnt = (Element) stNmElmntLst.item(0);
					NodeList stNm = stNmElmnt.getChildNodes();
					try {
						u.setMessaggiopers(stNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList oNmElmntLst = fstElmnt.getElementsByTagName("a:mipiace");
						Element oNmElmnt = (Element) oNmElmntLst.item(0);
						NodeList oNm = oNmElmnt.getChildNodes();
						u.setMipiace(oNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					NodeList nNmElmntLst = fstElmnt.getElementsByTagName("a:nickname");
					Element nNmElmnt = (Element) nNmElmntLst.item(0);
					NodeList nNm = nNmElmnt.getChildNodes();
					u.setNickname(nNm.item(0).getNodeValue());
					try {
						NodeList dNmElmntLst = fstElmnt.getElementsByTagName("a:sesso");
						Element dNmElmnt = (Element) dNmElmntLst.item(0);
						NodeList dNm = dNmElmnt.getChildNodes();
						u.setSesso(dNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList uNmElmntLst = fstElmnt.getElementsByTagName("a:stato");
						Element uNmElmnt = (Element) uNmElmntLst.item(0);
						NodeList uNm = uNmElmnt.getChildNodes();
						u.setStato(uNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList uNmElmntLst = fstElmnt.getElementsByTagName("a:telefono");
						Element uNmElmnt = (Element) uNmElmntLst.item(0);
						NodeList uNm = uNmElmnt.getChildNodes();
						u.setTelefono(uNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList uNmElmntLst = fstElmnt.getElementsByTagName("a:mail");
						Element uNmElmnt = (Element) uNmElmntLst.item(0);
						NodeList uNm = uNmElmnt.getChildNodes();
						u.setMail(uNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList uNmElmntLst = fstElmnt.getElementsByTagName("a:IMEI");
						Element uNmElmnt = (Element) uNmElmntLst.item(0);
						NodeList uNm = uNmElmnt.getChildNodes();
						u.setIMEI(uNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					u.setEsito(TipoEsito.INFO, "");
					letto = true;
				}
			}
			if(!letto){
				u = new Utente();
				u.setEsito(TipoEsito.WARNING, "Nessun utente trovato per i filtri specificati.");
			}
			return u;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Reads every "utenti" element in the document into one Utente, with later elements
	 * overwriting earlier values. Unlike the rootElem readers, annonascita is optional and there
	 * is no early return. Required are id, lat, lon, nickname and the messaggiopers element. When
	 * no utenti element exists, the result carries the save-failed warning that mentions a
	 * possible duplicate nickname instead of the no-user one.
	 */
	public static Utente getUtenteFromXMLSave(InputStream in) throws Exception {
		Utente u = new Utente();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			doc.getDocumentElement().normalize();
			NodeList nodeLst = doc.getElementsByTagName("utenti");
			Boolean letto = false;
			for (int s = 0; s < nodeLst.getLength(); s++) {
				Node fstNode = nodeLst.item(s);
				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
					Element fstElmnt = (Element) fstNode;
					try {
						NodeList fstNmElmntLst =fstElmnt.getElementsByTagName("annonascita");
						Element fstNmElmnt = (Element) fstNmElmntLst.item(0);
						NodeList fstNm = fstNmElmnt.getChildNodes();
						u.setAnnonascita(fstNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList lstNmElmntLst = fstElmnt.getElementsByTagName("datamodifica");
						Element lstNmElmnt = (Element) lstNmElmntLst.item(0);
						NodeList lstNm = lstNmElmnt.getChildNodes();
						u.setDatamodifica(lstNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					NodeList trdNmElmntLst = fstElmnt.getElementsByTagName("id");
					Element trdNmElmnt = (Element) trdNmElmntLst.item(0);
					NodeList trdNm = trdNmElmnt.getChildNodes();
					u.setId(trdNm.item(0).getNodeValue());
					try {
						NodeList qNmElmntLst = fstElmnt.getElementsByTagName("indirizzoip");
						Element qNmElmnt = (Element) qNmElmntLst.item(0);
						NodeList qNm = qNmElmnt.getChildNodes();
						u.setIndirizzoip(qNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					NodeList qiNmElmntLst = fstElmnt.getElementsByTagName("lat");
					Element qiNmElmnt = (Element) qiNmElmntLst.item(0);
					NodeList qiNm = qiNmElmnt.getChildNodes();
					u.setLat(qiNm.item(0).getNodeValue());
					try {
						NodeList dodNmElmntLst = fstElmnt.getElementsByTagName("locale");
						Element dodNmElmnt = (Element) dodNmElmntLst.item(0);
						NodeList dodNm = dodNmElmnt.getChildNodes();
						u.setLocale(dodNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					NodeList sNmElmntLst = fstElmnt.getElementsByTagName("lon");
					Element sNmElmnt = (Element) sNmElmntLst.item(0);
					NodeList sNm = sNmElmnt.getChildNodes();
					u.setLon(sNm.item(0).getNodeValue());
					NodeList stNmElmntLst = fstElmnt.getElementsByTagName("messaggiopers");
					Element stNmElmnt = (Element) stNmElmntLst.item(0);
					NodeList stNm = stNmElmnt.getChildNodes();
					try {
						u.setMessaggiopers(stNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList oNmElmntLst = fstElmnt.getElementsByTagName("mipiace");
						Element oNmElmnt = (Element) oNmElmntLst.item(0);
						NodeList oNm = oNmElmnt.getChildNodes();
						u.setMipiace(oNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					NodeList nNmElmntLst = fstElmnt.getElementsByTagName("nickname");
					Element nNmElmnt = (Element) nNmElmntLst.item(0);
					NodeList nNm = nNmElmnt.getChildNodes();
					u.setNickname(nNm.item(0).getNodeValue());
					try {
						NodeList dNmElmntLst = fstElmnt.getElementsByTagName("sesso");
						Element dNmElmnt = (Element) dNmElmntLst.item(0);
						NodeList dNm = dNmElmnt.getChildNodes();
						u.setSesso(dNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList uNmElmntLst = fstElmnt.getElementsByTagName("stato");
						Element uNmElmnt = (Element) uNmElmntLst.item(0);
						NodeList uNm = uNmElmnt.getChildNodes();
						u.setStato(uNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList uNmElmntLst = fstElmnt.getElementsByTagName("telefono");
						Element uNmElmnt = (Element) uNmElmntLst.item(0);
						NodeList uNm = uNmElmnt.getChildNodes();
						u.setTelefono(uNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList uNmElmntLst = fstElmnt.getElementsByTagName("mail");
						Element uNmElmnt = (Element) uNmElmntLst.item(0);
						NodeList uNm = uNmElmnt.getChildNodes();
						u.setMail(uNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					try {
						NodeList uNmElmntLst = fstElmnt.getElementsByTagName("IMEI");
						Element uNmElmnt = (Element) uNmElmntLst.item(0);
						NodeList uNm = uNmElmnt.getChildNodes();
						u.setIMEI(uNm.item(0).getNodeValue());
					} catch (Exception e) {
					}
					u.setEsito(TipoEsito.INFO, "");
					letto = true;
				}
			}
			// This is the only path to the save warning. A missing required field throws rather
			// than reaching it.
			if(!letto){
				u = new Utente();
				u.setEsito(TipoEsito.WARNING, "Errore durante il salvataggio dell'utente: possibile nick duplicato");
			}
			return u;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Reads messages from the first GetMessageListResult element, one Messaggio per a:messaggi
	 * descendant. a:Data, a:Id and a:IdDestinatario are required, and a missing one throws and
	 * loses the list. a:IsAttachment, a:Messaggio and a:AttachBase are optional. A found result
	 * with no a:messaggi gives an empty list. A missing GetMessageListResult gives one WARNING
	 * Messaggio carrying the no-user text.
	 */
	public static List<Messaggio> getListMessaggioFromXMLNew(InputStream in) throws Exception {
		List<Messaggio> lista = new ArrayList<Messaggio>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			doc.getDocumentElement().normalize();
			NodeList nodes = doc.getElementsByTagName("GetMessageListResult");
			// This check separates "no result element", which becomes the warning placeholder,
			// from "result present but empty", which returns the empty list at the end of this
			// block.
			if (nodes.getLength() > 0) {
				Node node = nodes.item(0);
				NodeList nodeLst = ((Element) node).getElementsByTagName("a:messaggi");
				for (int s = 0; s < nodeLst.getLength(); s++) {
					Messaggio msg = new Messaggio();
					Node fstNode = nodeLst.item(s);
					if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
						Element fstElmnt = (Element) fstNode;
						NodeList qiNmElmntLst = fstElmnt.getElementsByTagName("a:Data");
						Element qiNmElmnt = (Element) qiNmElmntLst.item(0);
						NodeList qiNm = qiNmElmnt.getChildNodes();
						msg.setDataNew(qiNm.item(0).getNodeValue());
						//id 
						NodeList idLst = fstElmnt.getElementsByTagName("a:Id");
						Element idElmnt = (Element) idLst.item(0);
						NodeList id = idElmnt.getChildNodes();
						msg.setId(id.item(0).getNodeValue());
						//id destinatario
						NodeList idDestElmntLst = fstElmnt.getElementsByTagName("a:IdDestinatario");
						Element idDestElmnt = (Element) idDestElmntLst.item(0);
						NodeList idDest = idDestElmnt.getChildNodes();
						msg.setIdDestinatario(idDest.item(0).getNodeValue());
						//is attach
						try{
							NodeList isAttElmntLst = fstElmnt.getElementsByTagName("a:IsAttachment");
							Element isAttElmnt = (Element) isAttElmntLst.item(0);
							NodeList isAtt = isAttElmnt.getChildNodes();
							// Only the exact lowercase text "true" sets the flag; "True" or "1"
							// give false. A missing or empty element leaves the setter uncalled.
							msg.setIsAttachment(isAtt.item(0).getNodeValue().equals("true")?true:false);
						}catch(Exception e){}
						//messaggio
						try{
							NodeList messElmntLst = fstElmnt.getElementsByTagName("a:Messaggio");
							Element messElmnt = (Element) messElmntLst.item(0);
							NodeList mess = messElmnt.getChildNodes();
							// The message text arrives hex encoded and is decoded through
							// convertHexToString. For example "c3a9" becomes "é". A non-hex pair
							// throws NumberFormatException, which this catch swallows, leaving the
							// message unset while the item is still added.
							msg.setMessaggioNormal(convertHexToString(mess.item(0).getNodeValue()));
						}catch(Exception e){}
						//attach base
						try{
							NodeList attachBaseElmntLst = fstElmnt.getElementsByTagName("a:AttachBase");
							Element attachBaseElmnt = (Element) attachBaseElmntLst.item(0);
							NodeList attachBase = attachBaseElmnt.getChildNodes();
							// An empty a:AttachBase element has no child nodes, so the length
							// check leaves AttachBase unset without reaching item(0). A missing
							// element throws NullPointerException before this point, and that is
							// swallowed by the catch.
							if(attachBase!=null && attachBase.getLength()>0){
								msg.setAttachBase(attachBase.item(0).getNodeValue());
							}
						}catch(Exception e){}
						msg.setEsito(TipoEsito.INFO, "");
						lista.add(msg);
					}
				}
				return lista;
			}
			Messaggio ut = new Messaggio();
			ut.setEsito(TipoEsito.WARNING, "Nessun utente trovato per i filtri specificati.");
			lista.add(ut);
			return lista;
		} catch (Exception e) {
			throw e;
		}
	}

}
