package com.tellelin.tunnel;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.TunnelRequestType;
import com.melveren.npcommon.TunnelStatusEnumeration;
import com.melveren.npcommon.services.TunnelServiceHandler;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.ReadConfig;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Handles one tunnel-management message entirely inside the constructor. It updates
 * KernelService.tunnelList and answers the peer over shtpTunnel with a Response.
 */
public class ManagerTunnel {
	static final Logger logger = Logger.getLogger("ManagerTunnel");
	
	// etat de la boite de dialogue dans le cas d'une demande depuis le core
	static final int RESPONSE_DIALOGUE_DEFAULT = 0;
	public static final int RESPONSE_DIALOGUE_OK = 1;
	public static final int RESPONSE_DIALOGUE_NO = 2;
	public static int RESPONSE_DIALOGUE = RESPONSE_DIALOGUE_DEFAULT;
	
	// le context en cours
	private Context ctxTunnel = null;
	// la socket de communication shtp
	private SHTP shtpTunnel = null;
	// correspond au service gérer tunnels
	private DynamicDataHandler ddhTunnel = null;

	//Constructeur
	public ManagerTunnel(Context ctx,SHTP shtp, DynamicDataHandler ddh) throws NPException{
		super();
		this.ctxTunnel = ctx;
		this.shtpTunnel = shtp;
		this.ddhTunnel = ddh;
		this.manager();
	}
	

	/**
	 * Fonction de gestion des reponses et demandes des tunnels
	 * @throws NPException
	 */
	private void manager() throws NPException{
		TunnelServiceHandler tsh = (TunnelServiceHandler) this.ddhTunnel.getDataHandler();
		
		// récupère l'id du tunnel concerné par la demande/réponse
		int id = tsh.getId();
		// le nom du tunnel en cours
		String nomTunnel = tsh.getTunnelName();
		// RESPONSE_DIALOGUE is static and public, so it is reset for each message. A value left by
		// an earlier message must not refuse or allow this one.
		RESPONSE_DIALOGUE = RESPONSE_DIALOGUE_DEFAULT;
		try {

		
				// TYPE_REQUEST = ASK_REQ_AUTH	
				if (TunnelRequestType.ASK_REQ_AUTH.equals(tsh.getRequestType())){
					for (int i = 0; i < KernelService.tunnelList.size(); i++) {
						TunnelInstance tunnel = KernelService.tunnelList.get(i);
						// Only the template entry in remote-support state answers an auth request.
						// Connections created from it are in TUNNEL_STATE_CONNECTED, so they never
						// match here.
						if (nomTunnel.equals(tunnel.getNameTunnel()) && tunnel.getTunnelState() == tunnel.TUNNEL_STATE_REMOTE_SUPPORT_DEF){
							// A negative id sends no response. It closes this template's
							// communication socket and drops the entry from the list.
							if (id >= 0) {
								// ouverture du tunnel
								boolean openTunnel = false;
								boolean isNoRoamingEnable = false;

								// refus en roaming si les tunnels (ou ce tunnel) sont interdits en roaming
								if (ReadConfig.getRoaming(this.ctxTunnel) && ((ReadConfig.getNoRoamingTunnels() && ReadConfig.stateconnect(this.ctxTunnel) != 2) || (tunnel.getNoRoaming() && ReadConfig.stateconnect(this.ctxTunnel) != 2))){
									isNoRoamingEnable = true;

								}
								else {

									String userName = tsh.getUserName();

									if(RESPONSE_DIALOGUE != RESPONSE_DIALOGUE_NO){
										SocketChannel socketCommunication;
										// Connecting in blocking mode makes connect() either
										// complete or throw. A true result therefore means a
										// usable connection before the switch to non-blocking.
										socketCommunication = SocketChannel.open();
										socketCommunication.configureBlocking(true);

										InetSocketAddress endPoint = new InetSocketAddress("127.0.0.1", tunnel.getPort());

										try {
											// A thrown connect is only logged; openTunnel stays
											// false and is answered as a connection failure.
											openTunnel = socketCommunication.connect(endPoint);
										} catch (Exception e){
											logger.e("",e);
											try {
												socketCommunication.close();
											} catch (Exception ce){
												logger.e("",ce);
											}
										}

										if (openTunnel){
											//on bascule en mode non bloquant
											socketCommunication.configureBlocking(false);

											// creation d'une instance du tunnel qq soit le parametre, get de port en mode client ou serveur non remonté
											TunnelInstance tunnelConnexion = new TunnelInstance(tunnel.getNameTunnel());
											// defitinition du nom de l'utilisateur pour le tunnel
											tunnelConnexion.setAppUserName(new String(userName));
											// definition du port local du tunnel
											tunnelConnexion.setLocalPort(socketCommunication.socket().getLocalPort());
											// definition de la socket du tunnel
											tunnelConnexion.setCommSocketChannel(socketCommunication);
											// work around pour la définition du tunnelState car l'instantiation 
											// de "commSocketChannel" ne fixe pas le "tunnelState" à "TUNNEL_STATE_CONNECTED"
											tunnelConnexion.setTunnelState(tunnelConnexion.TUNNEL_STATE_CONNECTED);
											// definition de l'id du tunnel qui fait la connexion
											tunnelConnexion.setIdTunnel(id);
											// Compression des données
											tunnelConnexion.setCompressData(tsh.getZip());
											// ajout du tunnel dans la liste des gestion des tunnels
											KernelService.tunnelList.add(tunnelConnexion);
											logger.d("new tunnel "+tunnelConnexion);
										}
									} else {
										openTunnel  = false;
									}

								}

								// prise en compte de la réponse pour la construction du message sortant
								TunnelServiceHandler tshReponse = new TunnelServiceHandler(nomTunnel);
								// req = resp
								tshReponse.setRequestType(TunnelRequestType.ASK_RESP);
								// The refusal checks below run in order. Each one rewrites the
								// type to ASK_RESP_EXT, the id to -1 and the reason, so when
								// several apply the later one is sent.
								tshReponse.setId(id);
								tshReponse.setTunnelName(tunnel.getNameTunnel());
								// si la gestion du no roaming est activé
								if(isNoRoamingEnable){
									//req = resp ext
									tshReponse.setRequestType(TunnelRequestType.ASK_RESP_EXT);
									tshReponse.setId(-1);
									tshReponse.setReasonForClose(TunnelStatusEnumeration.ROAMING_FORBIDDEN);
								}
								// Refus popup
								if (RESPONSE_DIALOGUE == RESPONSE_DIALOGUE_NO){
									// req = resp ext
									tshReponse.setRequestType(TunnelRequestType.ASK_RESP_EXT);
									tshReponse.setId(-1);
									tshReponse.setReasonForClose(TunnelStatusEnumeration.ACCESS_DENIED);
								}
								// Problème à la connexion
								if ((!openTunnel) && (RESPONSE_DIALOGUE != RESPONSE_DIALOGUE_NO) && (!isNoRoamingEnable)){
									// req = resp ext
									tshReponse.setRequestType(TunnelRequestType.ASK_RESP_EXT);
									tshReponse.setId(-1);
									tshReponse.setReasonForClose(TunnelStatusEnumeration.CONNECTION_FAILED);
								}

								// envoi de la notification de la prise en charge ou non de la demande par le smartphone
								new Response(this.shtpTunnel,ServicesEnumeration.TUNNEL_MANAGEMENT, tshReponse);

								// Only the first matching template is handled. Stopping here also
								// avoids walking the entry just appended to the list.
								break;
							} else {// fin du if
								tunnel.closeCommSocketChannel();
								// supression du tunnel dans la liste car il est en erreur 
								KernelService.tunnelList.remove(i);
								break;
							}
						}
					}
				}
	
			



			// TYPE_REQUEST = ASK_RESP OU ASK_RESP_EXT
			if (TunnelRequestType.ASK_RESP.equals(tsh.getRequestType())){
				//réponse a une demande de tunnel
				int sizeList = KernelService.tunnelList.size();
				if (sizeList > 0){
					// si >0 alors connexion conforme
					if (id >= 0) {
						// Walks backwards so the most recently added pending entry with this name
						// receives the id.
						for (int i = sizeList-1 ; i >= 0; i--) {
							TunnelInstance tunnel = KernelService.tunnelList.get(i);
							if ( (nomTunnel.equals(tunnel.getNameTunnel())) && (tunnel.getTunnelState() == tunnel.TUNNEL_STATE_CONNECTION) ){
								// definition de l'id du tunnel qui fait la connexion
								tunnel.setIdTunnel(id);
								// definition de l'état du tunnel
								tunnel.setTunnelState(TunnelInstance.TUNNEL_STATE_CONNECTED);
								break;
							}
						}
					} else {// fin du if

						for (int i = 0; i < sizeList; i++) {
							TunnelInstance tunnel = KernelService.tunnelList.get(i);
							if ( (nomTunnel.equals(tunnel.getNameTunnel())) && (tunnel.getTunnelState() == tunnel.TUNNEL_STATE_CONNECTION) ){
								//fermeture socket
								tunnel.closeCommSocketChannel();
								// supression du tunnel dans la liste car il est en erreur 
								KernelService.tunnelList.remove(i);
								// The break is required: remove() shifts the later entries and
								// sizeList no longer matches the list.
								break;
							}
						}
					}
				}

				// demande de freetunnel
			} else if (TunnelRequestType.FREE_REQ.equals(tsh.getRequestType())){

				// Chercher l'id du tunnel
				for (int i = 0; i < KernelService.tunnelList.size(); i++) {

					TunnelInstance tunnel = KernelService.tunnelList.get(i);
					// A free request is matched by remote id on connected entries only. The
					// acknowledgement is sent before the local socket is closed.
					if ((tunnel.getTunnelState() == tunnel.TUNNEL_STATE_CONNECTED) && (id == tunnel.getIdTunnel())) {
						TunnelServiceHandler gesTunnel = new TunnelServiceHandler();
						gesTunnel.setResponseFreeTunnel(id);
						// envoi de la réponse de tunnel free
						new Response(this.shtpTunnel,ServicesEnumeration.TUNNEL_MANAGEMENT, gesTunnel);
						tunnel.closeCommSocketChannel();
						// supression du tunnel dans la liste
						KernelService.tunnelList.remove(i);
						break;
					}
				}

			}
		} catch (Exception ex) {
			// exception lors du traitement de la requete -> on réponds nok
			logger.d("",ex);
			// Any exception in the handling above is answered with a new-tunnel response carrying
			// -1, whatever the request type was.
			TunnelServiceHandler gesTunnel = new TunnelServiceHandler(nomTunnel);
			gesTunnel.setResponseNewTunnel(-1);
			// envoi de la notification de la prise en charge ou non de la demande par le smartphone
			new Response(this.shtpTunnel,ServicesEnumeration.TUNNEL_MANAGEMENT, gesTunnel);

		}
	}
}
