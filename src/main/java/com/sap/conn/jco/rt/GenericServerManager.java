/*
 * Routes server lookups, registrations and monitoring queries to a list of IServerManager
 * instances, all guarded by locking on that list. getServer first works out a server type from the
 * properties. It tries any externally added managers, then makes sure the built-in manager for
 * that type is registered and asks again. Lookups return the first non-null answer in registration
 * order. Add and release calls go to selected managers, depending on their class and the server
 * type.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.driver.RfcTypeRegisterCpic;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public final class GenericServerManager implements IFactoryServerManager {
	
	/**
	 * Becomes true once addManagerToMonitorAndReplace has run; until then getServer skips the
	 * first lookup pass.
	 */
	private boolean addedExternalManager = false;
	
	/**
	 * Registration order matters: getServerForType, isAvailable and getServerMonitor stop at the
	 * first manager that answers.
	 */
	private final List<IServerManager> serverManagers = new ArrayList<IServerManager>(2);
	
	@Override
	@SafeVarargs
	public final void addManagerToMonitorAndReplace(IServerManager managerToAdd, Class<? extends IServerManager>... replaceManagers) {
		synchronized (serverManagers) {
			// The match uses isAssignableFrom, so subclasses of a given class are removed too. The
			// new manager is then appended after any that survive.
			if (replaceManagers != null) {
				Iterator<IServerManager> iter = serverManagers.iterator();
				while (iter.hasNext()) {
					IServerManager manager = iter.next();
					for (Class<? extends IServerManager> replaceManager : replaceManagers) { 
						// a registered manager is replaced if it is an instance of one of the given classes
						if (replaceManager.isAssignableFrom(manager.getClass())) {
							iter.remove();
							break;
						}
					}
				}
			}
			serverManagers.add(managerToAdd);
			addedExternalManager = true;
		}
	}
	
	@Override
	public ServerInternal getServerForType(Properties serverConfig, boolean create, String serverType) throws JCoException {
		synchronized (serverManagers) {
			for (IServerManager sm : serverManagers) {
				ServerInternal server = sm.getServerForType(serverConfig, create, serverType);
				if (server != null) {
					return server;	
				}
			}
		}
		return null;
	}

	@Override
	public void addServer(ServerInternal server) {
		synchronized (serverManagers) {
			for (IServerManager manager : serverManagers) {
				if (manager instanceof AbstractServerManager) {
					if ((manager instanceof WebSocketServerManager) && (server.getServerType() == 'W')) {
						manager.addServer(server);
					}
					else if (manager instanceof CPICServerManager) {
						manager.addServer(server);
					}
				}
				else {
					// other managers get every server
					manager.addServer(server);
				}
			}
		}
	}

	@Override
	public void releaseServer(ServerInternal server) {
		synchronized (serverManagers) {
			for (IServerManager manager : serverManagers) {
				if (manager instanceof AbstractServerManager) {
					if ((manager instanceof WebSocketServerManager) && (server.getServerType() == 'W')) {
						manager.releaseServer(server);
					}
					else if (manager instanceof CPICServerManager) {
						manager.releaseServer(server);
					}
				}
				else {
					// other managers get every server
					manager.releaseServer(server);
				}
			}
		}
		
	}
	
	@Override
	public final ServerInternal getServer(Properties serverProperties, boolean create) throws JCoException {
		//check if the serverproperties include type or if the type has to be computed
		String serverType = determineServerType(serverProperties); 
		// External managers get the first chance, so they can take over types the built-in
		// managers would otherwise handle.
		if (addedExternalManager) {
			ServerInternal server = getServerForType(serverProperties, create, serverType);
			if (server != null) {
				return server;	
			}
		}
		// add the manager for the specific type if it is not registered yet
		if ("W".equals(serverType)) {
			checkForTypeAndAdd(WebSocketServerManager.class);
		}
		else {
			checkForTypeAndAdd(CPICServerManager.class);
		}
		//with the new server manager there should always be a server object
		ServerInternal server = getServerForType(serverProperties, create, serverType);
		if (server != null) return server;
		throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE", "Server group does not exist [key = " + IServerManager.computeGroupKey(serverProperties) + ']');
	}

	/**
	 * Resolution order is an explicit non-blank jco.server.type, then a wsport ("W"), then a
	 * gwhost ("R"), else "B". For example, with gwhost set and no wsport the result is "R". A
	 * derived type is written back into the properties, so later calls read it directly.
	 */
	protected static String determineServerType(Properties serverProperties) {
		if (serverProperties == null) {
			return null;
		}
		String serverType = serverProperties.getProperty("jco.server.type");
		if (serverType != null && serverType.trim().length() > 0) {
			return serverType;
		}
		String wsport = serverProperties.getProperty("jco.server.wsport");
		if (wsport != null && wsport.trim().length() > 0) {
			serverType = "W";
		}
		else {
			String gwHost = serverProperties.getProperty("jco.server.gwhost");
			if (gwHost == null || gwHost.trim().length() == 0) {
				//neither wsport nor gwhost set
				serverType = "B";
			}
			else {
				serverType = "R";
			}
		}
		serverProperties.setProperty("jco.server.type", serverType);
		return serverType;
	}
	
	private void checkForTypeAndAdd(Class<? extends IServerManager> manager) throws JCoException {
		synchronized (serverManagers) {
			for (IServerManager sm : serverManagers) {
				// Checks for the exact class, unlike the subclass match in
				// addManagerToMonitorAndReplace; an instance of a subclass does not count as
				// present.
				if (sm.getClass()==manager) return;
			}
			try {
				//does not return a null pointer ever -> exception will be thrown
				serverManagers.add(manager.newInstance());
				return;
			}
			catch (InstantiationException | IllegalAccessException | IllegalArgumentException | SecurityException ex) {
				throw new JCoException(136, "server manager cannot be created", ex);
			}
		}
	}

	@Override
	public final boolean isAvailable(String serverKey) {
		synchronized (serverManagers) {
			for (IServerManager sm : serverManagers) {
				if (sm.isAvailable(serverKey)) return true;
			}
			return false;
		}
	}

	@Override
	public void getMonitoredData(List<MonitoredConnectionData> monitoredData) {
		synchronized (serverManagers) {
			for (IServerManager sm : serverManagers) {
				sm.getMonitoredData(monitoredData);
			}
		}
	}

	@Override
	public final List<String> getServerIDs(TenantContext context) {
		// IDs from all managers are joined in registration order; duplicates are not filtered.
		ArrayList<String> ids = new ArrayList<String>();
		synchronized (serverManagers) {
			for (IServerManager sm : serverManagers) {
				ids.addAll(sm.getServerIDs(context));
			}
		}
		return ids;
	}

	@Override
	public final JCoServerMonitor getServerMonitor(TenantContext context, String serverID) {
		synchronized (serverManagers) {
			for (IServerManager sm : serverManagers) {
				JCoServerMonitor monitor = sm.getServerMonitor(context, serverID);
				if (monitor != null) return monitor;
			}
		}
		// Reached only when no manager returns a monitor for the ID.
		throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "JCoServer with ID " + serverID + " is not available");
	}

    @Override
    public int getNumServerConnections(Properties props) throws com.sap.conn.jco.JCoException {
        // The type is resolved the same way as in getServer, and it may be written into props.
        String type = determineServerType(props);

        switch(type){
            case "W":
                try{
                    // Looked up with create false. If no WebSocket server exists yet, the count is
                    // 0.
                    return getServer(props, false).getNumServerConnections();
                }
                catch(JCoRuntimeException jre){
                    return 0;
                }
            case "B":
                try{
                    return getServer(props, false).getNumServerConnections();
                } catch (JCoRuntimeException jre){
                    // For "B" a missing server is an error, because the count depends on a running
                    // server.
                    throw new JCoException(101, "Number of connections in an HA setup cannot be determined prior to server start");
                }
            case "R":
                // For "R" the count comes from the registration data built from the properties,
                // without getting a server object; RFC errors are passed on with their group and
                // key.
                RfcRegisterInfo registerInfo = new RfcRegisterInfo();
                registerInfo.setProperties(props);
                try {
                    return RfcTypeRegisterCpic.getNumServerConnections(registerInfo);
                }
                catch(RfcException rex) {
                    throw new JCoException(rex.getErrorGroup(), rex.getKey(), rex.getMessage());
                }
            default:
                return getServer(props, false).getNumServerConnections();
        }
    }
}
