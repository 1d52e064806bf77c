/*
 * Stores two string lists, attribute names and their values, matched by position, and prints them
 * as name/value pairs.
 */
package com.tellelin.xml;

import java.util.ArrayList;

public class ParsedExampleDataSet 
{
	/**
	 * Entry i here pairs with entry i of extractedStringVal; the getters hand out these same
	 * lists.
	 */
	private ArrayList<String> extractedStringAtt = new ArrayList<String>();
	private ArrayList<String> extractedStringVal = new ArrayList<String>();
	
	public  ParsedExampleDataSet( )
	{
		
	}
	
	public  ArrayList<String> getExtractedStringAtt()
	{
		return extractedStringAtt;
	}
	
	
	public void setExtractedStringAttri(ArrayList<String> extractedStringAtt) 
	{
		this.extractedStringAtt = extractedStringAtt;
	}
	
	public  ArrayList<String> getExtractedStringVal()
	{
		return extractedStringVal;
	}
	
	public void setExtractedStringVal(ArrayList<String> extractedStringVal)
	{
		this.extractedStringVal = extractedStringVal;
	}
	
	@Override
	public String toString() 
	{
		final StringBuilder result = new StringBuilder();
		
		// Counts by attributes, so the value list needs at least as many entries; pairs are joined
		// with no separator.
		for(int i=0; i<extractedStringAtt.size(); i++)
		{
					
			result.append("nom : " + extractedStringAtt.get(i) + " valeur : "
					+ extractedStringVal.get(i));
		}
		
		return result.toString();
	}

}
