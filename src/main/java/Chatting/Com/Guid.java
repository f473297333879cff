package Chatting.Com;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;

/**
 * GUID (UUID)을 생성하는 클래스이다. 
 * 
 * 로컬 호스트 주소와 java.rmi.server.UID 의 toString()을 ':'로 이어 만든다.
 */
public final class Guid implements Serializable {

	private static long serialVersionUID = -6163239155380515945L;
	private String value;

	private static String localHostAddress;

	static {
		try {
			//get the local host address.
			localHostAddress = InetAddress.getLocalHost().getHostAddress();
		} catch(UnknownHostException unknown) {
			//the host is unknown, set to 'localhost'.
			localHostAddress = "localhost";
		}
	}

	/**
	 * default constructor for creating a UUID.
	 */
	public Guid() {
		UID uid = new UID();
		StringBuffer tmpBuf = new StringBuffer();
		tmpBuf.append(localHostAddress);
		tmpBuf.append(":");
		tmpBuf.append(uid.toString());
		value = tmpBuf.toString();
	}

	/**
	 *
	 * @param theGuidString	value of UUID string.
	 */
	private Guid(String theGuidString) {
		value = theGuidString;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() { 
		return value; 
	} 

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object obj) { 
		return (obj instanceof Guid && 
				value.equals(((Guid) obj).value)); 
	} 

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public final int hashCode() { 
		return value.hashCode(); 
	}
}
