/*
 * Static helpers for an Android app. One SharedPreferences file holds long and string settings.
 * Other helpers read assets and files, and write config text to app data or external storage.
 * Further ones check the process list, find the hotspot IPv4 address, open a browser or launch
 * another app, and run an HTTP GET whose cookies go into a static field. The text helpers chain:
 * 分割文本 wraps its input in the separator and passes it to 取指定文本, which builds a lookaround pattern
 * for 正则匹配. explorer and 取文本中间 rely on checkIndex and checkLength, which throw
 * IllegalArgumentException on bad bounds.
 */
package com.quareria.tinyproxy.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QzoneClass {
    private static final String PREFS_NAME = "com.quareria.tinyproxy";
    public static final String TIME_OUT = "操作超时";
    
    /**
     * Stores a long under key str in the shared preferences file; apply writes asynchronously, so
     * the call returns before the value reaches disk.
     */
    public static void 保存流量信息(Context context, String str, long j)
    {
        // Every settings method here shares this one preferences file.
        SharedPreferences.Editor edit = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit();
        edit.putLong(str, j);
        edit.apply();
    }
    public static long 读取流量信息(Context context, String str)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        // Yields 0 for a key that was never saved, so a missing counter reads as zero.
        return settings.getLong(str, 0);
    }

    /**
     * Does not run cmd; it runs "ps" and reports whether cmd occurs anywhere in the listing as a
     * plain substring, so "tiny" also matches any line merely containing those letters.
     */
    public static boolean shellCmd(String cmd)
    {
        Runtime run = Runtime.getRuntime();
        String lineStr = null;
        try
        {
            Process process = run.exec(new String[] { "ps" });
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuffer sb = new StringBuffer("");
            while ((lineStr = br.readLine()) != null) {
                sb.append(lineStr);
                sb.append('\n');
            }
            br.close();
            lineStr = sb.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            lineStr = null;
        }
        // Both an IOException (lineStr set to null) and empty ps output end here as false.
        if (TextUtils.isEmpty(lineStr)) {
            return false;
        }
        if (lineStr.contains(cmd)) {
            return true;
        }
        return false;
    }

    public static String readAssetsTxt(Context context, String fileName)
    {
        try
        {
            InputStream input = context.getAssets().open(fileName);
            // The buffer is sized from available() and filled by one read call, so the text is
            // whatever that single read returns.
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            return new String(buffer, "utf-8");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // On failure a Chinese error message is returned instead of null, so callers cannot detect
        // failure by a null check.
        return "读取错误，请检查文件名";
    }

    public static String readTextFromAssets(AssetManager assetManager, String fileName)
    {
        String str = "";
        try
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(fileName)));
            while (true)
            {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                // readLine strips line breaks, so "a\nb" comes back as "ab"; an empty asset gives
                // "", and any exception gives null.
                str += line;
            }
            br.close();
            return str;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static String getVersionName(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e) {}
        // Any failure, including a missing package, yields "0.0".
        return "0.0";
    }
	
public static String getWifiApIpAddress() {
        try {
					// Interfaces are matched by substring: "ap" when an interface named ap0
					// exists, otherwise "wlan"; if getByName throws, "wlan" is kept.
					String WifiKey="wlan";
			 try{
				 NetworkInterface wNetworkInterface =    NetworkInterface.getByName("ap0");
				if(wNetworkInterface !=null){WifiKey="ap";}
					}catch (Exception e) 
					{
						e.printStackTrace();
					}
		for (Enumeration<NetworkInterface> en = NetworkInterface
		.getNetworkInterfaces(); en.hasMoreElements();) {
		NetworkInterface intf = en.nextElement();
		
		if (intf.getName().contains(WifiKey)) {
		for (Enumeration<InetAddress> enumIpAddr = intf
		.getInetAddresses(); enumIpAddr.hasMoreElements();) {
		InetAddress inetAddress = enumIpAddr
		.nextElement();
		// Only the first non-loopback address of 4 bytes, an IPv4 address, on the first matching
		// interface is returned; null when none is found or enumeration throws.
		if (!inetAddress.isLoopbackAddress()&&inetAddress.getAddress().length==4){
				Log.d("ContentValues", inetAddress.getHostAddress());
				return inetAddress.getHostAddress();
				}
			}
			}
		}
		
        } catch (SocketException ex) {
		Log.e("ContentValues", ex.toString());
        }

        return null;
    }
	
	
	public static Boolean 调用系统浏览器(Context context,String url){
		Boolean ok=false;
		try{
			Uri uri = Uri.parse(url);
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setData(uri);
			// The stock browser component is tried first; if starting it throws, the block below
			// retries with an implicit VIEW intent so the system picks a handler, and false is
			// returned only when both attempts throw.
			intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity"); 
			context.startActivity(intent);
			ok=true;
		   }
		   catch (Exception e)
		{
			
			e.printStackTrace();
		}
		if (!ok)
		{
			try{
			
				Uri uri = Uri.parse(url);
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.setData(uri);
				context.startActivity(intent);
				ok=true;
		 }
		 catch (Exception e){
			e.printStackTrace();
			}
		}
		return ok;
		}
	public static  String getConfig(String ConfigStr) {  
        try {    
            // ConfigStr is a file path, not config text; the file is read in one call sized by
            // available(), and null is returned when the file is missing or reading fails.
            FileInputStream stream = new FileInputStream(ConfigStr);  
            try{  
             int length = stream.available();  
                byte[] buffer = new byte[length];  
                stream.read(buffer);  
                stream.close();
           return new String(buffer, "UTF-8");  
                }  
            catch (IOException e){      
                e.printStackTrace();  
            }  
         }  
        catch(FileNotFoundException e)   {   
        e.printStackTrace();  
        }  
         return null;  
      }  
	  
	
	
	  
	  public static boolean WriteHttpDnsConfig(Context context,String ConfigStr) {  
        try {  
			// The file lives under the app's data directory at tinyCore/httpdns.conf; any
			// exception is logged and reported as false.
			File ns=new File(context.getApplicationInfo().dataDir+"/tinyCore/httpdns.conf");
			
			if (!ns.exists()){
			ns.mkdir();
			}
			if (!ns.exists()) {
				ns.createNewFile();
			} else {
				ns.delete();
				ns.createNewFile();
			}
			
			OutputStream outstream = new FileOutputStream(ns);  
            
			
			
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			byte[] buf=ConfigStr.getBytes();   
outstream.write(buf);  
outstream.close();
        return true;  
        } catch (Exception ex) {  
            Log.e("TestFile", "Error on write File.");  
            return false;  
        }  
    }  
	  
	public static boolean WriteTxtFile(String ConfigStr,String Name) {  
        try {  
			// Only the single tiny directory under external storage is created when absent; the
			// file is then written as Name plus ".conf".
			File ns=new File(Environment.getExternalStorageDirectory() + "/tiny/");
			
			if (!ns.exists()){
			ns.mkdir();
			}
			File f=new File(Environment.getExternalStorageDirectory() + "/tiny/"+Name+".conf" );
			// An existing file is deleted and recreated, so the new text replaces the old content
			// entirely.
			if (!f.exists()) {
				f.createNewFile();
			} else {
				f.delete();
				f.createNewFile();
			}
			
			
			OutputStream outstream = new FileOutputStream(f);  
            
			
			
			byte[] buf=ConfigStr.getBytes();   
outstream.write(buf);  
outstream.close();
        return true;  
        } catch (Exception ex) {  
            ex.printStackTrace();
            Log.e("TestFile", "Error on write File.");  
            return false;  
        }  
    }  
	public static boolean WriteTxtFile(String ConfigStr) {  
        try {  
			File ns=new File(Environment.getExternalStorageDirectory() + "/tiny/");
			
			if (!ns.exists()){
			ns.mkdir();
			}
			// Same steps as the two-argument overload, with the file name fixed to tiny.conf.
			File f=new File(Environment.getExternalStorageDirectory() + "/tiny/"+"tiny.conf" );
			if (!f.exists()) {
				f.createNewFile();
			} else {
				f.delete();
				f.createNewFile();
			}
			
			
			OutputStream outstream = new FileOutputStream(f);  
            
			
			
			byte[] buf=ConfigStr.getBytes();   
outstream.write(buf);  
outstream.close();
        return true;  
        } catch (Exception ex) {  
            Log.e("TestFile", "Error on write File.");  
            return false;  
        }  
    }  
	public static boolean WriteTxtConfig(String ConfigFile,String ConfigStr) {  
        try {  
		
			
			// ConfigFile is used as given and no parent directory is created, so a missing parent
			// makes createNewFile throw and the method return false.
			File f=new File(ConfigFile );
			if (!f.exists()) {
				f.createNewFile();
			} else {
				f.delete();
				f.createNewFile();
			}
			
			
			OutputStream outstream = new FileOutputStream(f);  
            
			
			
			byte[] buf=ConfigStr.getBytes();   
outstream.write(buf);  
outstream.close();
        return true;  
        } catch (Exception ex) {  
            Log.e("TestFile", "Error on write File.");  
            return false;  
        }  
    }
	
	
	
	/*写入文件*/  
	public static void 写到本程序files(Context context, String name, String text) {  
		try {  
			// MODE_PRIVATE replaces any existing file of that name in the app's private files
			// directory; IOExceptions are printed and otherwise ignored.
			FileOutputStream fout = context.openFileOutput(name, Context.MODE_PRIVATE);  
			byte [] bytes = text.getBytes();   
			fout.write(bytes);   
			fout.close();   
		}  
		catch(IOException e){  
			e.printStackTrace();  
		}  
	} 
	
	/*读取文件*/  
	public static String 读取本程序files(Context context, String name) {
		try {
			// A missing file throws FileNotFoundException, an IOException, so the method returns
			// null; otherwise the bytes are read in 1024-byte chunks and decoded as UTF-8.
			FileInputStream fin = context.openFileInput(name); 

			ByteArrayOutputStream   bos   =   new   ByteArrayOutputStream();   
			int   length   =   0;   
			byte[]   buf   =   new   byte[1024];  
			while(  (length   =   fin.read(buf))   !=   -1)   {   
				bos.write(buf,   0,   length);   
			}
			byte[]  data   =   bos.toByteArray();   
			bos.close(); 
			fin.close();
			String content = new String(data,"utf-8");   
			return content;
		}
			
			catch(IOException e){  
				e.printStackTrace();  
			}  

		return null;  
	}  
	
	public static void 保存设置(Context context, String str, String str2)
	{
		// String settings share the preferences file with the long traffic values, so a key used
		// by both methods stores only one type at a time.
		SharedPreferences.Editor edit = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit();
		edit.putString(str, str2);
		edit.apply();
	}
	public static String 读取设置(Context context, String key)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
		// Yields "" for a missing key.
		return settings.getString(key, "");
	}
	
	public static Intent getActivityIntent(Context context,String p)
	{
		Intent launchIntent=null;
				
		try {
			
			PackageManager pm = context.getPackageManager();
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which is caught below.
			PackageInfo pinfo = pm.getPackageInfo(p, 0);
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN,null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			//通过getPackageManager()的queryIntentActivities方法遍历  
			resolveIntent.setPackage(pinfo.packageName); 
			List<ResolveInfo> resolveinfoList       =           pm.queryIntentActivities(resolveIntent, 0);   
			Iterator<ResolveInfo> iter = resolveinfoList.iterator();  

			// Only the first launcher activity found is used. A package that is not installed,
			// or has no launcher activity, yields null.
			ResolveInfo resolveinfo = iter.hasNext() ? iter.next() : null;
			if (resolveinfo != null) {  
				
				String packageName = resolveinfo.activityInfo.packageName; 
				String className = resolveinfo.activityInfo.name; 
				Intent intent = new Intent(Intent.ACTION_MAIN); 
				intent.addCategory(Intent.CATEGORY_LAUNCHER); 
				ComponentName cn = new ComponentName(packageName, className); 
				// FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 

				intent.setComponent(cn); 
				
				launchIntent=intent;
				}
			} catch (PackageManager.NameNotFoundException e) {  
			e.printStackTrace();
			}

		
		return launchIntent;
		}
		
		
		/**
		 * Written by doGet when savecookie is true. It holds the name=value of every Set-Cookie
		 * header of the last such 200 response, each closed by "; ", after a fixed
		 * eos_style_cookie=default prefix.
		 */
		private static  String cookies_get; 
	
	 
	 //httpget方式 
	  public static String doGet(String httpUrl,String Encoding,String c,String headers,Boolean savecookie,Boolean gzip,int outtime)
	   {  
	    
	       // The body is returned only for status 200; every other status, and any IOException,
	       // gives null.
	       String result = null;  
	       HttpURLConnection connection = null;    
	       InputStream is = null;  
	       try{  
	           URL url = new URL(httpUrl);  
	           connection = (HttpURLConnection)url.openConnection();  
	           connection.setRequestMethod("GET");    
	           
	           // Redirects are not followed, so a 3xx response returns null rather than the
	           // target's body.
	           connection.setInstanceFollowRedirects(false);  
	           // outtime, in milliseconds, limits both connecting and each read.
	           connection.setReadTimeout(outtime);    
	           connection.setConnectTimeout(outtime);
			   
                   connection.setRequestProperty("Referer", httpUrl);
			      
	        connection.setRequestProperty("Accept", "*/*");  
			  
			  
			    
				// With gzip false the server is asked for an uncompressed body.
				if (!gzip)connection.setRequestProperty("Accept-Encoding", "identity");
			  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) 
			   { 
			   // Before API level 8 connection reuse is turned off process-wide through the
			   // http.keepAlive system property.
			   System.setProperty("http.keepAlive", "false"); 
			   } 
	          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
	           connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
	           connection.setRequestProperty("Connection", "Keep-Alive");
			   if (headers != null && !headers.equals("")){
			   // headers holds "Name: value" lines separated by newlines; 分割文本 drops carriage
			   // returns first, so CRLF input also works.
			   String[] head = 分割文本(headers, "\n");
			   for (int i = 0; i < head.length; i++){
               // Pieces are split on every colon, so only the segment before a second colon is
               // sent. "Host: a:80" adds header "Host" with value " a", leading space included. A
               // blank line, or one with no value, is skipped.
               String[] body = 分割文本(head[i], ":");
			   if (body.length > 1) connection.addRequestProperty(body[0], body[1]);
				}  
				}
	           if(c!= null&&!c.equals("")){  
	                // c is sent verbatim as the Cookie header, replacing any earlier value for
	                // that name.
	                connection.setRequestProperty("Cookie", c);  
	            }  
	             
	          
	           // getResponseCode is the point where the request is actually sent.
	           int code = connection.getResponseCode();  
	           if(code == 200) {   
	               is = connection.getInputStream();  
	               ByteArrayOutputStream   bos   =   new   ByteArrayOutputStream();   
					int   length   =   0;   
					byte[]   buf   =   new   byte[1024];  
					while(  (length   =   is.read(buf))   !=   -1)   {   
					bos.write(buf,   0,   length);   
					}
					byte[]  data   =   bos.toByteArray();   
					bos.close(); 
					 // Encoding names the charset; an unsupported name throws
					 // UnsupportedEncodingException, an IOException, so the result stays null.
					 result = new String(data,Encoding); 
					
					
					if (savecookie){
						if (connection != null) {  
                            List<String> lists = connection.getHeaderFields().get("Set-Cookie");  
                            if (lists != null) {  
                                Iterator<String> it = lists.iterator();  
                                StringBuffer buffer = new StringBuffer();  
                                buffer.append("eos_style_cookie=default; ");
                                while (it.hasNext()) {  
                                    // Only the name=value part before the first ';' of each
                                    // Set-Cookie header is kept, so attributes such as Path or
                                    // Expires are dropped.
                                    buffer.append(it.next().split(";")[0] + "; ");
                                }  
                                // cookies_get is replaced only when the response carries
                                // Set-Cookie headers; otherwise the previous value remains.
                                cookies_get = buffer.toString();  
                       }
					   }  
					}
					
					
					
					
					 
					bos.close();  
	               is.close(); 
				    
	           }  

	       }catch(IOException e){  
	           e.printStackTrace();  
	       }  
	       return result;  
	   }

      /**
       * Returns the text between the first A in a and the next end after it. a="x[ab]y", A="[",
       * end="]" gives sta=2 and end index 4, so the result is "ab". Returns "" if any argument is
       * empty, A is absent or end is absent after it.
       */
      public static String explorer(String a, String A, String end)
		{
			String 返回文本 = "";
			if (!a.equals("") && !A.equals("") && !end.equals(""))
		{
			int 临时 = A.length();
			// 寻找文本 returns -1 when A is absent, which makes sta equal A.length() - 1.
			int sta = 寻找文本(a, A, 0) + 临时;
			临时 = 临时 - 1;
			// The two comparisons together mean sta != 临时, rejecting only the absent case: with
			// A="[" missing, sta = -1 + 1 = 0 and 临时 = 0.
			if (sta < 临时 || sta > 临时)
			{
			// The search for end starts right after A, so an end inside A itself is not found.
			int 左边的 = 寻找文本(a, end, sta);
			if (左边的 > -1)
			{
			String 中 = 取文本中间(a, sta, 左边的 - sta);
			
			// When end directly follows A the middle is "", and the result stays "".
			if (!中.equals(""))返回文本=中;
			}
			}
			}
			return 返回文本;
		}

		
	public static int 寻找文本(String a, String A, int l)
		{
			// checkIndex throws when l is negative or greater than a.length(); l equal to the
			// length is allowed and makes indexOf return -1 for any non-empty A.
			checkIndex("InStr", l, a.length());
			return a.indexOf(A, l);
		}

		
	  /**
	   * index may equal max, so a position just past the last character counts as valid and
	   * produces an empty piece.
	   */
	  private static void checkIndex(String tag, int index, int max) {
		if (index < 0 || index > max) {
		throw new IllegalArgumentException("Index for " + tag + "() out of range. "
		+ "Should be between 0 and " + max + ", but is " + index);
		}
		}
		
		public static String 取文本中间(String a, int sta, int len)
		{
			return mid("Mid", a, sta, len);
		}
	
		/**
		 * A length running past the end is clipped: mid("Mid", "abc", 1, 10) gives end 11, clipped
		 * to 3, so the result is "bc"; a bad start or a negative length throws.
		 */
		private static String mid(String tag, String str, int start, int len) {
		checkIndex(tag, start, str.length());
		checkLength(tag, len);
		int end = start + len;
		if (end > str.length()) {
		end = str.length();
		}
		return str.substring(start, end);
		}
		
		
		
		
		/**
		 * A length of 0 passes and yields an empty substring.
		 */
		private static void checkLength(String tag, int len) {
		if (len < 0) {
		throw new IllegalArgumentException("Length for " + tag + "() out of range. "
		+ "Should be greater than 0, but is " + len);
		}
		}
		
	   /**
	    * Splits a on every B. "x\ny" becomes "\nx\ny\n" and matches as {"x", "y"}; the
	    * trailing-separator check keeps "x\n" from gaining an empty last piece; adjacent
	    * separators keep empty pieces, so "a\n\nb" gives {"a", "", "b"}; empty a or B gives an
	    * empty array.
	    */
	   public static String[] 分割文本(String a, String B)
		{
			if (!"".equals(B) && !"".equals(a)) {
				if (B.equals("\n")) {
					a = 子文本替换(a, "\r", "");
				}
				if (取文本右边(a, B.length()).equals(B)) {
					return 取指定文本(B + a, B, B);
				}
				return 取指定文本(B + a + B, B, B);
			}
			return new String[0];
			}
			
			
			/**
			 * Returns the last n characters, or the whole string when it is shorter: for ("abc",
			 * 5) i becomes 0 and the result is "abc".
			 */
			private static String 取文本右边(String a, int n) {
			int i = a.length() - n;
			if (i < 0) {
			i = 0;
			}
			return mid("Right", a, i, n);
			}
			 
		
		
			
			
			
				public static String[] 取指定文本(String a, String b, String c) {
				if (!"".equals(a) && !"".equals(b) && !"".equals(c)) {
				// \Q and \E quote b and c so their characters match literally; the lazy .*?
				// between lookarounds stops at the first c, and the delimiters are not consumed,
				// so adjacent pieces can share one.
				return 正则匹配(a, "(?<=\\Q" + b + "\\E).*?(?=\\Q" + c + "\\E)");
				}
				return new String[0];
				}

				public static String[] 取指定文本2(String a, String b, String c) {
				if (!"".equals(a) && !"".equals(b) && !"".equals(c)) {
				// Builds the same pattern as 取指定文本, so both return the same pieces for the same
				// input.
				return 正则匹配(a, "(?<=\\Q" + b + "\\E).*?(?=\\Q" + c + "\\E)");
				}
				return new String[0];
				}

				/**
				 * DOTALL lets . match line breaks, so pieces can span lines; MULTILINE makes ^ and
				 * $ match at every line boundary.
				 */
				public static String[] 正则匹配(String a, String Dx) {
						
				// It returns every non-overlapping match in order, and an empty array when nothing
				// matches.
				Pattern pattern = Pattern.compile(Dx, Pattern.DOTALL | Pattern.MULTILINE);
				Matcher matcher = pattern.matcher(a);
				List<String> list = new ArrayList<>();
				while (matcher.find()) {
				list.add(matcher.group());
				}
				return list.toArray(new String[list.size()]);
				}
				
				public static String 子文本替换(String a, String B, String C) {
				if (!"".equals(B) && !"".equals(a)) {
				// B is quoted and so matched literally, but C is used as a replaceAll replacement,
				// so a $ or backslash in C is treated as a group reference or escape.
				return a.replaceAll("\\Q" + B + "\\E", C);
				}
				// Empty a or B gives "" rather than a unchanged.
				return "";
				}
				
				/**
				 * Returns the text after the first begin up to the next end. data="k=v;x",
				 * begin="=", end=";" gives indexes 2 and 3, so the result is "v". A missing begin
				 * starts at 0, and a missing, null or empty end runs to the end of data.
				 */
				public static String getSubString(String data,String begin, String end){
		int beginIndex = 0;
		if(begin != null && begin.isEmpty() == false){
			beginIndex = data.indexOf(begin);
			if(beginIndex > -1){
				beginIndex += begin.length();
			}else{
				beginIndex = 0;
			}
		}
		
		int endIndex = end == null ? -1 : data.indexOf(end, beginIndex);
		if(endIndex < 0 || end ==null || end.isEmpty()){
			endIndex = data.length();
		}
		return data.substring(beginIndex, endIndex);
	}
	}
