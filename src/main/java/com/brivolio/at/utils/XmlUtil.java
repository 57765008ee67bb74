/*
 * Pulls single values out of an XML address response. Each method streams through
 * address_component elements with a pull parser and collects child text into a map that exists
 * only between a component's start and end tags, so fields outside a component are ignored. At
 * each component's end tag the map is tested against the wanted types; the first non-empty match
 * is returned at once, and the map is discarded either way. If nothing matches, or parsing throws,
 * an empty string comes back.
 */
package com.brivolio.at.utils;

import android.util.Xml;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class XmlUtil {
	/**
	 * Returns the long_name of the first component whose last type element is postal_code, since
	 * each type overwrites the previous one in the map.
	 */
	public static String parserZip(InputStream inputStream){
		// Logs the stream object's string form, not its contents.
		XLog.i("T","zipcode=="+inputStream);
		String zipcode="";
		Map<String,String> addresscomponent=null;
		    try
		    {
		      XmlPullParser parser = Xml.newPullParser();
		      parser.setInput(inputStream, "UTF-8");

		      int eventType = parser.getEventType();
		      while (eventType!= XmlPullParser.END_DOCUMENT)
		      {
		    	  
		        switch (eventType)
		        {
		        case XmlPullParser.START_DOCUMENT:
		          break;
		        case XmlPullParser.START_TAG:
		        	if( "address_component".equals(parser.getName())){
		        		addresscomponent=new HashMap<String,String>();
		            }
		        	
		        	if(addresscomponent!=null){
		        		if("long_name".equals(parser.getName())){
		        			// nextText reads the element's text and leaves the parser on its end
		        			// tag, so the following next call moves past this element.
		        			addresscomponent.put("name", parser.nextText());
		        		}
		        		if("type".equals(parser.getName())){
		        			addresscomponent.put("type", parser.nextText());
		        		}
		        	}
		          break;
		        case XmlPullParser.END_TAG:
		        	if("address_component".equals(parser.getName())){
		        		if(addresscomponent!=null){
		        			// A component lacking either long_name or type is dropped.
		        			if(addresscomponent.get("name")!=null&&addresscomponent.get("type")!=null){
		        				if(addresscomponent.get("type").equals("postal_code")){
		        					zipcode=addresscomponent.get("name");
		        					if(zipcode!=null&&zipcode.length()>0){
		        						return zipcode;
		        					}
		        				}
		        			}
		        			
		        		}
		        		// Reset so that text after this component is not collected until the next
		        		// one starts.
		        		addresscomponent=null;
		        	}
		          
		        default:
		        }
		        eventType = parser.next();
		      }
		      
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		    
		// Still empty here, because a non-empty match returns from inside the loop.
		return zipcode;
		
	}
	
	/**
	 * Returns the short_name of the first component whose first two type elements are country then
	 * political, in that order; for example, short_name US with types country, political yields
	 * US, while political before country is skipped.
	 */
	public static String parserCountry(InputStream inputStream){
		XLog.i("T","zipcode=="+inputStream);
		String country="";
		Map<String,String> addresscomponent=null;
		    try
		    {
		      XmlPullParser parser = Xml.newPullParser();
		      parser.setInput(inputStream, "UTF-8");

		      int eventType = parser.getEventType();
		      while (eventType!= XmlPullParser.END_DOCUMENT)
		      {
		    	  
		        switch (eventType)
		        {
		        case XmlPullParser.START_DOCUMENT:
		          break;
		        case XmlPullParser.START_TAG:
		        	if( "address_component".equals(parser.getName())){
		        		addresscomponent=new HashMap<String,String>();
		            }
		        	
		        	if(addresscomponent!=null){
		        		if("short_name".equals(parser.getName())){
		        			addresscomponent.put("country", parser.nextText());
		        		}
		        		if("type".equals(parser.getName())){
		        			// The first type goes to type and every later one to type1, so with
		        			// three types the third overwrites the second.
		        			if(addresscomponent.get("type")==null||addresscomponent.get("type").length()<=0){
		        				addresscomponent.put("type", parser.nextText());
			        		}else{
			        			addresscomponent.put("type1", parser.nextText());
			        		}
		        		}
		        		
		        	}
		          break;
		        case XmlPullParser.END_TAG:
		        	if("address_component".equals(parser.getName())){
		        		if(addresscomponent!=null){
		        			
		        			
		        			// All three keys must be present, so a component with a single type
		        			// never matches.
		        			if(addresscomponent.get("country")!=null&&addresscomponent.get("type")!=null&&addresscomponent.get("type1")!=null){
		        				if(addresscomponent.get("type").equals("country")&&addresscomponent.get("type1").equals("political")){
		        				
		        				country=addresscomponent.get("country");
		        					if(country!=null&&country.length()>0){
		        						return country;
		        					}
		        				}
		        			}
		        			
		        		}
		        		addresscomponent=null;
		        	}
		        default:
		        }
		        eventType = parser.next();
		      }
		      
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		    
		return country;
		
	}
	
	/**
	 * Same walk as parserCountry, matching a component whose first two types are locality then
	 * political.
	 */
	public static String parserCity(InputStream inputStream){
		XLog.i("T","zipcode=="+inputStream);
		String city="";
		Map<String,String> addresscomponent=null;
		    try
		    {
		      XmlPullParser parser = Xml.newPullParser();
		      parser.setInput(inputStream, "UTF-8");

		      int eventType = parser.getEventType();
		      while (eventType!= XmlPullParser.END_DOCUMENT)
		      {
		    	  
		        switch (eventType)
		        {
		        case XmlPullParser.START_DOCUMENT:
		          break;
		        case XmlPullParser.START_TAG:
		        	if( "address_component".equals(parser.getName())){
		        		addresscomponent=new HashMap<String,String>();
		            }
		        	
		        	if(addresscomponent!=null){
		        		if("short_name".equals(parser.getName())){
		        			addresscomponent.put("city", parser.nextText());
		        		}
		        		if("type".equals(parser.getName())){
		        			if(addresscomponent.get("type")==null||addresscomponent.get("type").length()<=0){
		        				addresscomponent.put("type", parser.nextText());
			        		}else{
			        			addresscomponent.put("type1", parser.nextText());
			        		}
		        		}
		        		
		        	}
		          break;
		        case XmlPullParser.END_TAG:
		        	if("address_component".equals(parser.getName())){
		        		if(addresscomponent!=null){
		        			
		        			
		        			if(addresscomponent.get("city")!=null&&addresscomponent.get("type")!=null&&addresscomponent.get("type1")!=null){
		        				if(addresscomponent.get("type").equals("locality")&&addresscomponent.get("type1").equals("political")){
		        				
		        				city=addresscomponent.get("city");
		        					if(city!=null&&city.length()>0){
		        						return city;
		        					}
		        				}
		        			}
		        			
		        		}
		        		addresscomponent=null;
		        	}
		        default:
		        }
		        eventType = parser.next();
		      }
		      
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		    
		return city;
		
	}
}
