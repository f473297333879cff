/*
 * Runs the blocking accept for a ChatSession off the caller's thread, either probing upward for a
 * free port or waiting for listenPort itself, per forceRestart.
 */
package Chatting.Com;

final class ConnectThread extends Thread {
	private ChatSession m_owner;

	///////////////////////////////////////////////////////////////////////////////
	ConnectThread(ChatSession owner) {
		super();
		m_owner = owner;
	}

	///////////////////////////////////////////////////////////////////////////////
	@Override
	public final void run() {
		if ( m_owner.forceRestart == false)
			m_owner.server.acceptOnAvailablePort(m_owner.listenPort);
		else
			m_owner.server.acceptOnPort(m_owner.listenPort);
	}
}
