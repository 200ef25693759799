package com.obnolin.mapkit.serverwrappers;

public class RequestSigner {
	
	public static String sign(String data) {
		long hash = RequestSigner.computeChecksum(data);
		return hash+"";
	}
	
	// each char is shifted left by (position mod 8), then multiplied by its
	// position at even positions or offset by it at odd positions
	private static long computeChecksum(String in)
	{
		int l=in.length();
		int n=0;
		long cs=0;
		for(int i=0;i<l;i++)
		{
			int c=(int)in.charAt(i)<<n;
			if((i&1)==0)
			{
				c*=i;
			}
			else
			{
				c+=i;
			}
			cs+=c;
			n++;if(n==8)n=0;
		}
		return cs;
	}

}
