package com.tellelin.tunnel;

import com.pelvaro.work.log.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

/**
 * Classe pour la définition des tunnels
 */
public class TunnelInstance {
	Logger logger = Logger.getLogger(this.getClass());
	/**
	 * LISTEN follows a bind or a closed communication socket. ManagerTunnel confirms CONNECTION on
	 * ASK_RESP and sets CONNECTED for live sessions. REMOTE_SUPPORT_DEF marks a template waiting
	 * for ASK_REQ_AUTH. DISCONNECTED is the initial state and follows a closed listener.
	 */
	public static final int TUNNEL_STATE_LISTEN = 0;
	public static final int TUNNEL_STATE_CONNECTION = 1;
	public static final int TUNNEL_STATE_CONNECTED = 2;
	public static final int TUNNEL_STATE_REMOTE_SUPPORT_DEF = 3;
	public static final int TUNNEL_STATE_DISCONNECTED = -1;


	public String nameTunnel; //nom du tunnel
	private String appUserName; //nom de l'utilisateur du tunnel
	private boolean compressData = true; //compression des données

	/**
	 * -2 marks no remote id yet. It can never equal an accepted id, which is >= 0, or the -1 sent
	 * in refusals.
	 */
	private int idTunnel = -2; //id du tunnel sur le serveur distant
	protected ArrayList<String> tunnelParameterNames = new ArrayList<String>();
	/**
	 * TunnelDefinition passes Integer and String values side by side, so every read goes through
	 * toString().
	 */
	protected ArrayList<?> tunnelParameterValues = new ArrayList<String>();
	private ServerSocketChannel socketTunnelListen = null;
	private SocketChannel socketTunnelCom = null;

	public int tunnelState = TUNNEL_STATE_DISCONNECTED; 
	private int typeClientServeur = -1; //Le type du tunnel
	protected int port = -1; //Le port du tunnel
	protected boolean noRoaming = false; //Autorisation de l'ouverture du tunnel en roaming

	private int localPort = -1; //le port local
	protected String destHost = ""; //L'adresse de la destination
	protected int destPort = 0; //Le port de la destination
	protected long requestTime = 0; //Le système horaire au moment de la demande de tunnel.

	//Constructeur
	public TunnelInstance(String nameTunnel){
		this.setNameTunnel(nameTunnel);
		// Session instances carry no parameters; both lists stay null.
		tunnelParameterValues = null;
		tunnelParameterNames = null;
	}

	//Constructeur
	public TunnelInstance(String nameTunnel, ArrayList<String> tunnelParameterNamesTemp,ArrayList<?> tunnelParameterValuesTemp){
		// Unknown parameter names are ignored. "noRoaming" is true only for the value 1. A
		// non-numeric Type, Port or DestPort throws NumberFormatException.
		this.setTunnelState(TUNNEL_STATE_DISCONNECTED);

		this.setNameTunnel(nameTunnel);
		tunnelParameterValues = tunnelParameterValuesTemp;
		tunnelParameterNames = tunnelParameterNamesTemp;
		// traitement des parametres du tunnel
		for ( int i = 0; i < tunnelParameterNames.size(); i++){
			if (tunnelParameterNames.get(i).equals("Type")){
				// client = 1 et serveur = 0
				this.setTypeClientServeur(Integer.parseInt(tunnelParameterValuesTemp.get(i).toString()));
			} else if (tunnelParameterNames.get(i).equals("Port")){
				//recuperation du port
				port = Integer.parseInt(tunnelParameterValuesTemp.get(i).toString());
			} else if (tunnelParameterNames.get(i).equals("noRoaming")){
				//recuperation du no roaming
				if(Integer.parseInt(tunnelParameterValuesTemp.get(i).toString())==1){
					noRoaming = true;
				} else {
					noRoaming = false;
				}

			} else if (tunnelParameterNames.get(i).equals("DestHost")){
				//recuperation de l'adresse de destination
				destHost = tunnelParameterValuesTemp.get(i).toString();

			} else if (tunnelParameterNames.get(i).equals("DestPort")){
				//recuperation du port de destination
				destPort = Integer.parseInt(tunnelParameterValuesTemp.get(i).toString());
			} 
		}
		//traitement dans le cas d'un serveur
		if (this.getTypeClientServeur() == 0){
			this.port = this.port + 1024;
		} 
	}

	/**
	 * Permet de définir à l'aide du port fourni un tunnel en mode mise en écoute
	 *
	 * @return vrai si la socket d'écoute a été créée
	 */
	public boolean createListenSocketChannel() {
		// Binds a non-blocking listener on loopback only. On failure it returns false and leaves
		// the state and socket fields untouched.
		boolean success = false;
		ServerSocketChannel listener = null;
		try {

			listener = ServerSocketChannel.open();
			listener.configureBlocking(false);
			InetSocketAddress isa = new InetSocketAddress("127.0.0.1", this.port);
			listener.socket().bind(isa);
			this.setTunnelState(TUNNEL_STATE_LISTEN);
			this.setSocketTunnelListen(listener);
			success = true;
		} catch (IOException e){
			logger.e("Could not listen on port " + this.port);
			logger.e("",e);
			if (listener != null) {
				try {
					listener.close();
				} catch (IOException ce) {
					logger.e("",ce);
				}
			}
			success = false;
		}

		return success;
	}

	/**
	 * Création de la SocketChannel de commination du tunnel
	 *
	 * @param commSocketChannel
	 */
	public void setCommSocketChannel(SocketChannel commSocketChannel){
		// Does not change tunnelState, so callers set CONNECTED themselves.
		this.setSocketTunnelCom(commSocketChannel);
	}

	/**
	 * Fonction permettant la fermeture de la connexion en TCP de la socket d'écoute du tunnel 
	 */
	public void closeListenSocketChannel(){
		try {
			// Without a listener the exception is caught and logged, and the state is left as it
			// was.
			this.getSocketTunnelListen().close();
			this.setTunnelState(TUNNEL_STATE_DISCONNECTED);
		} catch (Exception e){
			logger.e("",e);
		}
	}
	
	/**
	 * Fonction permettant la fermeture de la connexion en TCP de la socket de connexion du tunnel 
	 */
	public void closeCommSocketChannel(){
		try {
			// Only IOException is caught here. With no communication socket, a
			// NullPointerException reaches the caller.
			this.getSocketTunnelCom().close();
			// le tunnel repasse en état d'écoute
			this.setTunnelState(TUNNEL_STATE_LISTEN);
		} catch (IOException e) {
			logger.e("",e);
		}
	}

	/**
	 * return no roaming
	 *
	 * @return
	 */
	public boolean getNoRoaming() {
		return this.noRoaming;
	}

	/**
	 * Return the tunnel port
	 *
	 * @return
	 */
	public int getPort() {
		return this.port;
	}

	@Override
	public String toString() {

		// Gives name and local port, plus the user name in parentheses when set, e.g. "web 40000
		// (user)".
		String tunnelname = this.getNameTunnel() + " " +
				this.getLocalPort();

		if (this.getAppUserName() != null)
			tunnelname += " (" + this.getAppUserName() + ")";

		return tunnelname;
	}

	/**
	 * Return the current state of the tunnel
	 *
	 * @return
	 */
	public int getTunnelState() {
		return this.tunnelState;
	}

	/**
	 * Set the current state of the tunnel
	 *
	 * @param state
	 */
	public void setTunnelState(int state) {
		this.tunnelState = state;
	}

	/**
	 * Return the listen socket channel 
	 *
	 * @return
	 */
	public ServerSocketChannel getSocketTunnelListen() {
		return socketTunnelListen;
	}

	/**
	 * Set the listen socket
	 *
	 * @param socketTunnelListen
	 */
	public void setSocketTunnelListen(ServerSocketChannel socketTunnelListen) {
		this.socketTunnelListen = socketTunnelListen;
	}
	/**
	 * Return the tunnel communication socket 
	 *
	 * @return
	 */
	public SocketChannel getSocketTunnelCom() {
		return socketTunnelCom;
	}

	/**
	 * Set the tunnel communication socket
	 *
	 * @param socketTunnelCom
	 */
	public void setSocketTunnelCom(SocketChannel socketTunnelCom) {
		this.socketTunnelCom = socketTunnelCom;
	}

	/**
	 * Return the tunnel name
	 *
	 * @return
	 */
	public String getNameTunnel() {
		return nameTunnel;
	}

	/**
	 * Set the tunnnel name
	 *
	 * @param nameTunnel
	 */
	public void setNameTunnel(String nameTunnel) {
		this.nameTunnel = nameTunnel;
	}

	/**
	 * Return the local tunnel port 
	 *
	 * @return
	 */
	public int getLocalPort() {
		return localPort;
	}

	/**
	 * Set the local tunnel port
	 *
	 * @param localPort
	 */
	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	/**
	 * Return the id of the tunnel
	 *
	 * @return
	 */
	public int getIdTunnel() {
		return idTunnel;
	}

	/**
	 * Set the id of the tunnel
	 *
	 * @param idTunnel
	 */
	public void setIdTunnel(int idTunnel) {
		this.idTunnel = idTunnel;
	}

	/**
	 * Returns if the tunnel is compressed 
	 *
	 * @return
	 */
	public boolean isCompressData() {
		return compressData;
	}

	/**
	 * Definition of a tunnel data compression  
	 *
	 * @param compressData
	 */
	public void setCompressData(boolean compressData) {
		this.compressData = compressData;
	}

	/**
	 * Return the user name of the tunnel
	 *
	 * @return
	 */
	public String getAppUserName() {
		return appUserName;
	}

	/**
	 * Set the name of the user on the tunnel
	 *
	 * @param appUserName
	 */
	public void setAppUserName(String appUserName) {
		this.appUserName = appUserName;
	}

	/**
	 * Return the tunnel Type Client ou Server
	 *
	 * @return
	 */
	public int getTypeClientServeur() {
		return typeClientServeur;
	}

	/**
	 * Set the tunnel Type Client ou Server
	 *
	 * @param typeClientServeur
	 */
	public void setTypeClientServeur(int typeClientServeur) {
		this.typeClientServeur = typeClientServeur;
	}

	/**
	 * Return the heure de la demande de tunnel
	 *
	 * @return
	 */
	public long getRequestTime() {
		return requestTime;
	}

	/**
	 * Set the heure de la demande de tunnel
	 *
	 * @param requestTime
	 */
	public void setRequestTime(long requestTime) {
		this.requestTime = requestTime;
	}
}
