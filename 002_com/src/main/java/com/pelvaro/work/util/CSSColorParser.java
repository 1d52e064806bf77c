/*
 * Parses a CSS color string into a packed integer held in a ColorResult by trimming it and
 * dispatching on its prefix: '#' goes to hex parsing, "rgb" to the rgb/rgba parser, "hsl" to the
 * hsl/hsla branch, and anything else to a table of sixteen color names. Each helper returns a
 * fresh ColorResult, so callers must check hasValidColor before using color. Colors come out as
 * 0xRRGGBB, with any rgba alpha in the top byte.
 */
package com.pelvaro.work.util;

import com.pelvaro.work.log.Logger;

import java.util.Hashtable;

public class CSSColorParser 
{
	private static final Logger m_logger = Logger.getLogger(CSSColorParser.class);
	
	/**
	 * The trimmed input must be non-empty, because its first character is read directly.
	 */
	public static ColorResult parseColor(String colorString)
	{
		String color = colorString.trim();
		m_logger.i("color to parse: " + color);
		ColorResult result = null;
		
		if(color.charAt(0) == '#')
		{
			result = getColorFromValue(color.substring(1));
		}
		else if (color.startsWith("rgb"))
		{
			result = getColorFromRGBorRGBA(color);
		}
		else if (color.startsWith("hsl"))
		{
			result = getColorFromHSLorHSLA(color);
		}
		else
		{
			result = getColorFromName(color);
		}
			
		return result;
	}
	
	// color code without '#', #ABCDEF is delivered here as "ABCDEF" or #ABC is delivered here as "ABC" 
	private static ColorResult getColorFromValue(String value)
	{
		ColorResult result = new ColorResult();
		
		// Any other length returns the default result: color 0 and hasValidColor false.
		if (value.length() != 3 && value.length() != 6)
			return result;
					
		// for #abc format
		if (value.length() == 3) {
			// Each digit is doubled, so "abc" becomes "aabbcc" and parses to 0xAABBCC.
			value = "" + value.charAt(0) + value.charAt(0) + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2);
		}		
		// Non-hex characters make Integer.parseInt throw NumberFormatException to the caller.
		result.color = Integer.parseInt(value, 16);
		result.hasValidColor = true;
		
		m_logger.i("color in hex=#" + value + ", int value=" + result.color);
		
		return result;
	}
	
	private static ColorResult getColorFromRGBorRGBA(String value)
	{
		ColorResult result = new ColorResult();
		
		// Splitting on whitespace, commas and parentheses turns "rgb(1, 2, 3)" into "rgb", "1",
		// "", "2", "", "3". The loop therefore starts at index 1 to skip the function name and
		// ignores the empty tokens.
		String[] rgb = value.split("[\\s,\\(\\)]");
		// Only the "rgba" form lets a fourth component through.
		boolean hasAlpha = value.charAt(3) == 'a' ? true : false;
		int colorValue = 0x0;
		int colorIndex = 0;
		
		for(int i = 1; i < rgb.length; i ++)
		{
			if(rgb[i].isEmpty())
			{
				continue;
			}
			
			colorIndex ++;
			boolean isPercentage = false;
			
			if(rgb[i].charAt(rgb[i].length() - 1) == '%')
			{
				isPercentage = true;
				rgb[i] = rgb[i].substring(0, rgb[i].length() - 1);
			}
								
			// A component beyond the allowed count abandons the parse and returns the unset
			// result.
			if ((!hasAlpha && colorIndex > 3) || colorIndex > 4)
			{
				return result; 
			}
			
			if(colorIndex == 4)
			{
				float fValue = Float.parseFloat(rgb[i]);
				if(fValue > 1.0f)
				{
					fValue = 1.0f;
				}
				else if (fValue < 0)
				{
					fValue = 0.0f;
				}
				// Alpha 0.5 becomes (int)127.5 = 127, so rgba(255,0,0,0.5) ends as 0x7FFF0000.
				int iValue = (int)(255.0f * fValue);
				colorValue = (colorValue) | iValue << 24;
			}
			else		
			{
				int iValue = Integer.parseInt(rgb[i]);
				if(isPercentage)
				{
					if(iValue > 100)
					{
						iValue = 100;
					}
					else if (iValue < 0)
					{
						iValue = 0;
					}
					// A value of 50% maps to 50*255/100 = 127.
					iValue = (iValue * 255) / 100;
				}
				else
				{
					if(iValue > 255)
					{
						iValue = 255;
					}
					else if (iValue < 0)
					{
						iValue = 0;
					}
				}
				// Each channel shifts the earlier ones left by a byte, so after three channels red
				// sits in bits 16 to 23.
				colorValue = (colorValue << 8) | iValue;
			}
		}
		
		result.color = colorValue;
		result.hasValidColor = true;
		
		m_logger.i("color in " + value + ", hex=0x" + Integer.toHexString(colorValue) + ", int value=" + colorValue);
		
		return result; 
	}
	
	private static ColorResult getColorFromHSLorHSLA(String value)
	{
		return new ColorResult();
	}
	
	private static ColorResult getColorFromName(String name)
	{
		// The table is rebuilt on every call, and the lookup is exact and case-sensitive, so "Red"
		// finds nothing.
		Hashtable<String, Integer> h = new Hashtable<String, Integer>(){
			{ 
				put ("black", 0x0); 
				put ("silver", 0x00C0C0C0);
				put ("gray", 0x00808080);
				put ("white", 0x00FFFFFF);
				put ("maroon", 0x00800000);
				put ("red", 0x00FF0000); 
				put ("purple", 0x00800080);
				put ("fuchsia", 0x00FF00FF);
				put ("green", 0x00008000);
				put ("lime", 0x0000FF00);
				put ("olive", 0x00808000);
				put ("yellow", 0x00FFFF00);
				put ("navy", 0x000000080);
				put ("blue", 0x0000FF);
				put ("teal", 0x00008080);
				put ("aqua", 0x0000FFFF);
			}
		};
			
		ColorResult result = new ColorResult();
		
		Integer value = h.get(name);
		if(value != null)
		{
			result.color = value;
			result.hasValidColor = true;
			m_logger.i("color name " + name + ", hex=0x" + Integer.toHexString(value) + ", int value=" + result.color);
		}
		
		return result;
	}
	
	public static class ColorResult
	{
		public int color;
		public boolean hasValidColor;
	}
}
