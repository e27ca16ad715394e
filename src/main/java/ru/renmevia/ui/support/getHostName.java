package ru.renmevia.ui.support;

import android.net.Uri;

public class getHostName {
	
	static String host;
	
	public final static String getHost(String src){
		String s;
		try {
			s = (src == null ? "" : Uri.parse(src).getHost().replace("www.", ""));
		}
		catch (NullPointerException e){
			e.printStackTrace();
			s = "";
		}
		
		return s;
	}

}
