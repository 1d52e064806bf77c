package com.tellelin.tunnel;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.tellelin.communication.KernelService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Classe de définition des tunnels, tenant compte des préférences Utilisateurs.
 */
public class TunnelDefinition {
	//Initialisation de l'objet Logger pour les traces
	static Logger logger = Logger.getLogger("TunnelDefinition");
	//Le nom du tunnel en cours de lecture
	private String nameTunnel = "defaut";
	//La structure de données contenant les préférences utilisateurs
	private SharedPreferences preferenceTunnel = null;
	//La structure de données de la liste des tunnels valides
	public ArrayList<TunnelInstance> tunnelList = KernelService.tunnelList;


	//La structure de données de la liste des tunnels lus dans le fichier après modification des préférences
	private ArrayList<TunnelInstance> tunnelListComparaison = null;
	// Le type du tunnel Client/Serveur
	private int TypeComparaison = -1;

	/**
	 * Leaves preferenceTunnel null, so the preference-reading methods cannot be used on an
	 * instance built this way.
	 */
	public TunnelDefinition(){

	}

	/**
	 * Constructeur
	 *
	 * @param context
	 */
	public TunnelDefinition(Context context){


		// si device-protected storage
		if( WorkUtils.isDirectBoot(context) ) {
			// In direct boot the device-protected storage is used, which is readable before the
			// user unlocks. It is a separate "FileConfig" file from the credential-encrypted one.
			Context deviceProtectedContext = context.createDeviceProtectedStorageContext();
			preferenceTunnel = deviceProtectedContext.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
		}
		// si credential encrypted storage
		else {
			preferenceTunnel = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
		}
	}

	/**
	 * Fonction qui défini si le tunnel est client ou serveur
	 *
	 * @param nomTunnel
	 */
	private void listeTunnelCreation(String nomTunnel, boolean typeListe) {

		// structure de données permettant la sauvegarde courante des préférences utilisateurs
		Map<String, ?> prefMap = preferenceTunnel.getAll();

		// Itérator utiliser pour la lecture de la structure des préférences utilisateurs 
		Iterator<String> iterateur = prefMap.keySet().iterator();
		// Keys have the form "Tunnels...\name\parameter". The name lies between the first and last
		// backslash and the parameter follows the last one. Example: "Tunnels\web\Port" gives name
		// "web" and parameter "Port".
		String nomPref = null;
		// Stays "defaut" when no key belongs to nomTunnel, and then neither branch below does
		// anything. A tunnel actually named "defaut" is treated the same way.
		String nomTunnelTemp = "defaut";

		// les listes de nom des parmaeters et des valeurs
		ArrayList<String> tunnelParameterNames = new ArrayList<String>();
		// Raw list holding Integer and String values side by side. TunnelInstance reads each one
		// through toString().
		ArrayList tunnelParameterValues = new ArrayList();

		while (iterateur.hasNext()){

			nomPref = iterateur.next();

			if (nomPref.length() > 7){
				// Teste si le début de la chaine de préférence est celui des tunnels
				if (new String(nomPref.toCharArray(),0,7).equals("Tunnels")) {

					// recherche des caractères '\' present dans la chaine
					int backslash1 = nomPref.indexOf('\\');
					int backslash2 = nomPref.lastIndexOf('\\');
					// récupération du nom du tunnel
					nameTunnel = new String(nomPref.toCharArray(), backslash1 + 1, backslash2 - backslash1 - 1);

					// la préférence appartient au tunnel recherché
					if(nameTunnel.equals(nomTunnel)){
						// ajout du nom du parametre
						tunnelParameterNames.add(new String(nomPref.toCharArray(), backslash2 + 1, nomPref.toCharArray().length - backslash2 - 1));

						// getInt throws ClassCastException when the value is stored as a string,
						// as for DestHost. The string is then stored instead, with " " as default.
						try {
							// ajout de la valeur NUM
							tunnelParameterValues.add(Integer.valueOf(preferenceTunnel.getInt(nomPref, 0)));
						}catch (ClassCastException ex){
							// CAS particulier de la gestion du DestHost des tunnels en client

							// ajout de la valeur STRING
							tunnelParameterValues.add(preferenceTunnel.getString(nomPref, " "));			
						}
						nomTunnelTemp = nameTunnel;

					}
				}	
			}
			//supression de la préférence dans le map
			iterateur.remove();
		}

		// si dans la liste alors tunnel valide
		if (!nomTunnelTemp.equals("defaut") && !typeListe) {

			//Creer l'instance du tunnel
			for ( int i = 0; i < tunnelParameterNames.size(); i++){

				// recherche de l'id parameter qui nous donne le type de tunnel (client ou serveur)
				if (tunnelParameterNames.get(i).equals("Type")){

					// client = 1 et serveur = 0
					TypeComparaison = Integer.parseInt(tunnelParameterValues.get(i).toString());
					// Type 1 gets a loopback listening socket and is listed only if the bind
					// succeeds. Any other type is listed without a socket, in remote-support
					// state, to wait for an auth request.
					if (Integer.parseInt(tunnelParameterValues.get(i).toString()) == 1){

						TunnelInstance tunnel = new TunnelInstance(nomTunnel, tunnelParameterNames, tunnelParameterValues);

						// creation du "server socket channel" sur le port fourni
						if (tunnel.createListenSocketChannel()){

							// ajout de l'instance dans la liste des tunnels de la classe mere
							tunnelList.add(tunnel);
						}

					} else {
						TunnelInstance tunnel = new TunnelInstance(nomTunnel, tunnelParameterNames, tunnelParameterValues);
						// ajout du tunnel dans la liste mais "non instancié"
						tunnelList.add(tunnel);
						// definition de l'état "remote support"

						tunnel.setTunnelState(TunnelInstance.TUNNEL_STATE_REMOTE_SUPPORT_DEF);
					}
				}

			}
			//mise àl a norme la liste des tunnels auprès du KernelService
			KernelService.tunnelList = tunnelList;
		}
		//Le traitement des modifications des préférences utilisatuers vis à vis de la liste des tunnels valides possédés.
		//Définition de la liste de tunnels définit dans les préférences utilisatuers
		if (!nomTunnelTemp.equals("defaut") && typeListe) {
			// Comparison mode: one instance per tunnel holding a "Type" key is appended to
			// tunnelListComparaison. That list must already be allocated, and
			// comparaisonTunnelList expects at most one entry per call.
			for ( int i = 0; i < tunnelParameterNames.size(); i++){
				if (tunnelParameterNames.get(i).equals("Type")){
					TypeComparaison = Integer.parseInt(tunnelParameterValues.get(i).toString());
					TunnelInstance tunnel = new TunnelInstance(nomTunnel, tunnelParameterNames, tunnelParameterValues);
					//Ajout dans la liste de tunnels pour traitement
					tunnelListComparaison.add(tunnel);
				}
			}
		}
	}


	/**
	 * Supprime de la liste des tunnels valides les tunnels portant le nom recherché
	 * 
	 * @param nomRecherche
	 */
	private void listeTunnelSupression(String nomRecherche) {

		//Boucle sur la liste de tunnels stockés en fin de parsing des préférences uiutilisateurs avant modification
		for (int i = 0; i < tunnelList.size(); i++){

			//si le tunnel à supprimer et bien un tunnel client
			if (tunnelList.get(i).getNameTunnel().equals(nomRecherche) && tunnelList.get(i).getTypeClientServeur() == 1 ){
				// Type 1 entries own a listening socket, which is closed first. i-- revisits the
				// index that the removal shifted.
				tunnelList.get(i).closeListenSocketChannel();
				tunnelList.remove(i);
				KernelService.tunnelList = tunnelList;
				i--;
				continue;
			}

			//si le tunnel à supprimer et bien un tunnel serveur
			if (tunnelList.get(i).getNameTunnel().equals(nomRecherche) && tunnelList.get(i).getTunnelState() == TunnelInstance.TUNNEL_STATE_REMOTE_SUPPORT_DEF ){
				// Remote-support templates hold no listening socket, so they are only dropped from
				// the list.
				tunnelList.remove(i);
				KernelService.tunnelList = tunnelList;
				i--;
			}
		}	
	}

	/**
	 * Compare la liste de tunnels fournie avec les tunnels définis dans les préférences
	 * 
	 * @param tunnelListTemp
	 */
	public void comparaisonTunnelList(ArrayList<TunnelInstance> tunnelListTemp) {

		//nom des préférences en cours
		String nomPrefTemp = null;
		//nom du tunnel défini dans les préférences en cours
		String nomTunnelTemp = "defaut";
		//compteur des tunnels dans les préférences utilisateurs courantes
		int tunnelCompteurTemp = 0;
		// structure de données permettant la sauvegarde courante des préférences utilisateurs
		Map<String, ?> prefMap = preferenceTunnel.getAll();
		// Itérateur utiliser pour la lecture de la structure des préférences utilisateurs 
		Iterator<String> iterateur = prefMap.keySet().iterator();		
		// Rebuilt on every call. It holds one instance per tunnel named in the current
		// preferences, read through listeTunnelCreation in comparison mode.
		tunnelListComparaison = new ArrayList<TunnelInstance>();

		// tant qu'il y a des préférences utilisatuers
		while (iterateur.hasNext()){

			// récupération de la "current preference"
			nomPrefTemp = iterateur.next();

			if (nomPrefTemp.length() > 7){
				// Teste si le début de la chaine de préférence est celui des tunnels
				if (new String(nomPrefTemp.toCharArray(),0,7).equals("Tunnels")) {

					// recherche des caractères '\' present dans la chaine
					int backslash1 = nomPrefTemp.indexOf('\\');
					int backslash2 = nomPrefTemp.lastIndexOf('\\');

					// récupération du nom du tunnel
					nameTunnel = new String(nomPrefTemp.toCharArray(), backslash1 + 1, backslash2 - backslash1 - 1);

					// tunnel différent du dernier tunnel traité
					if (!nameTunnel.equals(nomTunnelTemp)) {

						// vérification que le tunnel n'est pas déja dans la liste des tunnels valides
						boolean tunnelExistant = false;
						//Parcours des tunnels valides
						for (int i = 0; i < tunnelListComparaison.size();i++){
							//Si le tunnel lu dans les préférences existe déjà
							if (nameTunnel.equals(tunnelListComparaison.get(i).getNameTunnel())){
								// Keys of one tunnel can be interleaved with other keys in map
								// order, so a tunnel already read is skipped rather than read
								// twice.
								tunnelExistant = true;
							}
						}

						// définitions des parametres du tunnels
						if (!tunnelExistant){
							//Chargement des paramètres du tunnel trouvé et création en se basant sur listeTunnelCreation
							listeTunnelCreation(nameTunnel, true);
							//Incrémentation du compteur de tunnels

							if (tunnelCompteurTemp < tunnelListComparaison.size()){
								nomTunnelTemp = tunnelListComparaison.get(tunnelCompteurTemp).getNameTunnel();			
								// The counter indexes the entry listeTunnelCreation just appended, so
								// it advances exactly once per tunnel appended.
								tunnelCompteurTemp ++;
							}
						}
					}
				}	
			}

			//supression de la préférence dans le map
			iterateur.remove();		
		}

		//Traitement de Suppression si le nouveau fichier ne possède pas un tunnel précedemment tunnel valide
		for (int i = 0; i < tunnelListTemp.size(); i++){
			// Removes listed tunnels whose name no longer appears in the preferences. If the
			// preferences define no tunnel, every listed tunnel is removed.
			logger.d("tunnelListComp name "+tunnelListTemp.get(i).getNameTunnel());
			//supprimer si nom n'existe pas dans tunnelListComparaison
			boolean supprimer = false;
			if (tunnelListComparaison.size() == 0){
				TunnelInstance supprime = tunnelListTemp.get(i);
				listeTunnelSupression(supprime.getNameTunnel());
				// the list given is the one listeTunnelSupression removes from: the next entry moves to i
				if (!tunnelListTemp.contains(supprime)){
					i--;
				}
			}
			//Parcours des tunnels valides
			for (int y = 0; y < tunnelListComparaison.size(); y++){
				logger.d("tunnelListComparaison name "+tunnelListComparaison.get(y).getNameTunnel());
				//Si le tunnel lu dans les préférences existe déjà
				if (tunnelListTemp.get(i).getNameTunnel().equals(tunnelListComparaison.get(y).getNameTunnel())){
					logger.d("tunel existe");
					supprimer = false;
					//si existe on sort de la boucle.
					y = tunnelListComparaison.size();
				} else {
					supprimer = true;
				}
				if (( supprimer ) && ( y == (tunnelListComparaison.size()-1))){
					logger.d("tunel"+tunnelListTemp.get(i).getNameTunnel()+" existe pas suppersion");
					listeTunnelSupression(tunnelListTemp.get(i).getNameTunnel());
				}
			}		
		}

		//Comparaison des paramètres de tunnels 
		for (int o = 0; o < tunnelListComparaison.size();o++){
			// parcours de la lsite des tunnels valides existants
			boolean ceri = false;
			// Modification du port ou du type de tunnel ?
			for (int u = 0; u < tunnelListTemp.size(); u++){
				//Si le tunnel lu dans les préférences existe déjà
				if (tunnelListComparaison.get(o).getNameTunnel().equals(tunnelListTemp.get(u).getNameTunnel())){
					// si le port ne correspond pas ou si le type de tunnel ne correspond pas
					if ((tunnelListComparaison.get(o).port != tunnelListTemp.get(u).port) || (tunnelListComparaison.get(o).getTypeClientServeur() != tunnelListTemp.get(u).getTypeClientServeur() )){
						// fermeture du "current channel"
						listeTunnelSupression(tunnelListTemp.get(u).getNameTunnel());
						//Chargement des paramètres du tunnel trouvé
						listeTunnelCreation(tunnelListComparaison.get(o).getNameTunnel(), false);
					}
					// Setting u past the end stops the scan. It also makes the "not found" test
					// below false for this name.
					u = tunnelListTemp.size();
					ceri = true;
				}
				// Reached only at the last element without a match, so a tunnel new to the
				// preferences is created once.
				if ((u == tunnelListTemp.size() - 1) && (ceri == false)){
					//Ajout du tunnel
					listeTunnelCreation(tunnelListComparaison.get(o).getNameTunnel(), false);
				}
			}
		}

		//Cas particulier si le fichier préférence ne contient plus de tunnels ajoutés
		if (tunnelListTemp.size() == 0){
			// With an empty given list the loop above never runs, so every tunnel in the
			// preferences is created here.
			for (int i = 0; i < tunnelListComparaison.size();i++){
				//Ajout du tunnel
				listeTunnelCreation(tunnelListComparaison.get(i).getNameTunnel(), false);
			}
		}
	}
}
