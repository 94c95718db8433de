/*
 * Reads joke records from an XML stream in two ways: SAX callbacks that log each joke's title and
 * text, or a DOM tree whose joke elements are walked child by child for title, text and id. The
 * static DOM methods share none of the instance fields. domParse sorts each joke into a length
 * class and stores only short ones in the database. getJoke scans for the joke with a given id and
 * returns it.
 */
package com.ixvoro.applock.util;

import android.content.Context;
import android.util.Log;

import com.ixvoro.applock.entity.Joke;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JokeXmlOpUtil extends DefaultHandler {
	
	private static final String TAG = "WH";
	private String title = "";
	private String content = "";
	private int contentLen = 0;
	private String tag = "";
	static final String XML_JOKE = "joke";
	static final String XML_TITLE = "title";
	static final String XML_TEXT = "text";
	static final String XML_ID = "id";
	
	@Override
	public void characters(char[] data, int start, int length)
			throws SAXException {
		super.characters(data, start, length);
		if(tag.equals(XML_TITLE)){
			title = new String(data,start,length);
		}
		if(tag.equals(XML_TEXT)){
			content = new String(data,start,length);
			contentLen = length;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {

		if(localName.equals(XML_JOKE)){
			Log.i(TAG, title);
			Log.i(TAG, content);
		}
		
		// Clearing the current element name at every end tag stops characters from taking the
		// whitespace between elements as a title or text value.
		tag = "";
		super.endElement(uri, localName, name);
	}
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		
		tag = localName;
	}

	
	public static void domParse(InputStream xmlrReader,Context context){
		
		
		if(xmlrReader != null ){
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Entity references stay in the tree as nodes instead of being replaced by their text.
		dbf.setExpandEntityReferences(false);
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			Document doc = db.parse(xmlrReader);
			
			// Matches joke elements at any depth below the root, in document order, but not the
			// root itself.
			NodeList jokeList = doc.getDocumentElement().getElementsByTagName(XML_JOKE);
			
			if(jokeList != null){
				for(int i = 0;i < jokeList.getLength();i ++){
					Node jokeNode = jokeList.item(i);
					// Only direct children are read; whitespace text nodes are named #text and
					// match no branch below.
					NodeList jokeChildren = jokeNode.getChildNodes();
					
					Joke joke = new Joke();
					int len = 0;
					for(int j = 0;j < jokeChildren.getLength();j ++){
						Node child = jokeChildren.item(j);
						if(child.getNodeName().equals(XML_TITLE)){
							Log.i(TAG, "title===>"+child.getFirstChild().getNodeValue());
							joke.setTitle(child.getFirstChild().getNodeValue());
						}
						if(child.getNodeName().equals(XML_TEXT)){
							String content = child.getFirstChild().getNodeValue();
							joke.setContent(content);
							// len stays 0 until the text child is seen, and the class below is
							// recomputed after every child. The final class therefore follows the
							// text length, or is short when there is no text child.
							len = content.length();
						}
						// length class: 0 short, 1 medium, 2 long
						if(len < 130){
							joke.setTlength(ConstantUtil.LENGTH_DUAN);
						}
						else if(len < 450){
							joke.setTlength(ConstantUtil.LENGTH_ZHONG);
						}
						else{
							joke.setTlength(ConstantUtil.LENGTH_CHANG);
						}
						joke.setContentType(ConstantUtil.CONTENT_TYPE_TEXT);
						joke.setStatus(ConstantUtil.STATUS_NORMAL);
					}
					// Only short jokes are inserted: a 200-character text falls in the 130 to 449
					// medium band and is skipped, while a 100-character text is stored.
					if(joke.getTlength() == ConstantUtil.LENGTH_DUAN){
						DataBaseUtil.getInstanse(context).insertJoke(joke);
					}
				}
			}
			
			
		} catch (ParserConfigurationException e) {
			// Each parse failure is printed and the method returns normally; jokes inserted before
			// the failure stay in the database.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}else{
			Log.i(TAG, "xmlrReader is null ===>");
		}
		
		
	}
	
	
	/**
	 * Returns null when the stream is null, no joke has the given id, or parsing throws before
	 * that joke is read.
	 */
	public static Joke getJoke(String id,InputStream xmlrReader,Context context){
		// flag is never reset, so once an id matches, the outer loop stops after that joke.
		boolean flag = false;
		Joke joke = null;
		if(xmlrReader != null ){
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				Document doc = db.parse(xmlrReader);
				
				Element jokes = doc.getDocumentElement();
				
				NodeList jokeList = jokes.getElementsByTagName(XML_JOKE);
				if(jokeList != null){
					for(int i = 0;i < jokeList.getLength();i ++){
						Node jokeNode = jokeList.item(i);
						NodeList jokeChildren = jokeNode.getChildNodes();
						
						// A fresh Joke is made for each element, so after the loop joke holds the
						// last one read; the return checks flag for this reason.
						joke = new Joke();
						
						for(int j = 0;j < jokeChildren.getLength();j ++){
							Node child = jokeChildren.item(j);
							
							if(child.getNodeName().equals(XML_ID)){
								String tempId = child.getFirstChild().getNodeValue();
								// An exact string comparison against the text of the id child.
								if(tempId.equals(id)){
									flag = true;
								}
							}
							if(child.getNodeName().equals(XML_TITLE)){
								joke.setTitle(child.getFirstChild().getNodeValue());
							}
							if(child.getNodeName().equals(XML_TEXT)){
								String content = child.getFirstChild().getNodeValue();
								joke.setContent(content);
							}
							// Every joke gets the short class here, whatever its length, unlike in
							// domParse.
							joke.setTlength(ConstantUtil.LENGTH_DUAN);
							joke.setContentType(ConstantUtil.CONTENT_TYPE_TEXT);
							joke.setStatus(ConstantUtil.STATUS_NORMAL);
						}
						
						// The break comes only after all children of the matched joke are read, so
						// its title and text are filled even when id comes before them.
						if(flag){
							break;
						}
						
					}
				}
				
				
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			}else{
				Log.i(TAG, "xmlrReader is null ===>");
			}
		
		// Only the joke whose id matched is returned.
		return flag ? joke : null;
	}
}
