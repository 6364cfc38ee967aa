/*
 * Turns a map of result values into a JSON string or an XML document, always adding retCde and a
 * success flag that is true only when retCde is 0. In XML, a list value becomes an element holding
 * one item child per map in the list, and any other value becomes a text element. If building the
 * output throws, the map is cleared, given a single error entry, and the method calls itself again
 * with retCde -1.
 */
package dorvetix.webservice.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import org.json.JSONObject;

public class ResultUtil
{
	public static String getResult(HashMap value ,String resultType,int retCde)
	{
		String resultStr = "";
		try
		{		
			// Any other resultType, including null, takes the XML branch.
			if("json".equalsIgnoreCase(resultType))
			{
				JSONObject result = new JSONObject();
				result.put("retCde", retCde);
				result.put("success", retCde==0);
				
				Set key = value.keySet();
				Iterator i = key.iterator();
				String name;
				while( i.hasNext() )
				{
					name = (String)i.next();
					// Caller keys go in after retCde and success, so a key with either name
					// overwrites those entries.
					result.put(name,value.get(name));
				}
			
				
				resultStr=result.toString();
				
			}
			else
			{
				Document doc=DocumentHelper.createDocument();
				
				Element root = doc.addElement("tmWebService");
				root.addElement("retCde").setText(retCde+"");
				root.addElement("success").setText(retCde==0?"true":"false");
				
				Set key = value.keySet();
				Iterator i = key.iterator();
				String name = "";
				Set sKey = null;
				Map o = null;
				Iterator ii = null;
				Element items = null;
				Element item = null;
				String tempName = null;
				List tempList = null;
				while( i.hasNext() )
				{
					name = (String)i.next();
					// A null value fails this test and is written as the text null.
					if(value.get(name) instanceof List )
					{
						tempList = (List)value.get(name);
						if(tempList!=null)
						{
							int iSize = tempList.size();
							items = root.addElement(name);
							for(int j=0;j<iSize;j++)
							{
								o = (Map)tempList.get(j);
								sKey = o.keySet();
								ii = sKey.iterator();
								item = items.addElement("item");
								while( ii.hasNext() )
								{
									tempName = (String)ii.next();
									item.addElement(tempName).setText(String.valueOf(o.get(tempName)));
								}
							}
						}
					}
					else
					{
						root.addElement(name).setText(String.valueOf(value.get(name)));
					}
				}
				resultStr=doc.asXML();
			}
			
			return resultStr;
		}
		catch(Exception e)
		{
			value.clear();
			value.put("error","get message error width "+e.getMessage());
			e.printStackTrace();
			retCde = -1;
			return getResult(value,resultType,retCde);
		}
	}
}
