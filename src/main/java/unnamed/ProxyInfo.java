/*
 * Holds a proxy URL with an optional user name and password, and turns them into Applitools
 * ProxySettings or a display string.
 */
package unnamed;

import com.applitools.eyes.ProxySettings;

public class ProxyInfo {
	private String proxyUrl;
	private String userName;
	private String password;
	
	public ProxyInfo(String proxyUrl) {
		this.proxyUrl = proxyUrl;
	}
	
	public void setCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}
	
	public String getUserName()
	{
		return userName;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public boolean containsCredentials()
	{
		// Credentials count only when both are non-null. A user name without a password is treated
		// as no credentials.
		if(userName != null && password!= null)
			return true;
		
		return false;
	}
	
	public String getUrl()
	{
		return proxyUrl;
	}
	
	public ProxySettings getProxySettings(){
		if (containsCredentials())
			return new ProxySettings(proxyUrl, userName, password);
		else
			return new ProxySettings(proxyUrl);
	}
	
	public String toString()
	{
		String s = "<";
		s += proxyUrl;
		if (containsCredentials())
		{
			// The password is masked, so the result reads like <url ; user ; ****>.
			s += " ; " + userName + " ; ****";
		}
		s += ">";
		
		return s;
	}
}
