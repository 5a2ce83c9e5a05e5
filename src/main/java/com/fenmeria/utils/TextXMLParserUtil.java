package com.fenmeria.utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TextXMLParserUtil
{
	/**
	 * Text of every element named tag under root, in document order.
	 */
	public static List<String> getTextValuesByTagName(Element root, String tag)
	{
		List<String> values = new ArrayList<String>();
		NodeList nodes = root.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			values.add(nodes.item(i).getTextContent());
		return values;
	}
}
