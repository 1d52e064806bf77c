/*
 * Lists the services a connection can carry, each with a numeric id, a display name, a
 * CallbackStorage choice and a factory for its data handler. Callers turn a received id into a
 * constant with fromId, then call makeHandler on it to get a handler object. The class initialiser
 * fills an array indexed by id once every constant is built, so a lookup is a bounds check plus an
 * array read. Ids must be unique and below SERVICE_COUNT for that array to work.
 */
package com.melveren.npcommon;

import com.melveren.npcommon.services.ConfigCommandHandler;
import com.melveren.npcommon.services.FileServiceHandler;
import com.melveren.npcommon.services.FtpServiceHandler;
import com.melveren.npcommon.services.GpsServiceHandler;
import com.melveren.npcommon.services.InventoryServiceHandler;
import com.melveren.npcommon.services.ParametersHandler;
import com.melveren.npcommon.services.PingServiceHandler;
import com.melveren.npcommon.services.RpcServiceHandler;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.melveren.npcommon.services.ServiceDataHandler;
import com.melveren.npcommon.services.SessionServiceHandler;
import com.melveren.npcommon.services.ShellServiceHandler;
import com.melveren.npcommon.services.SimpleRequestServiceHandler;
import com.melveren.npcommon.services.SpConfigServiceHandler;
import com.melveren.npcommon.services.TunnelServiceHandler;
import com.melveren.npcommon.services.XmlConfigServiceHandler;

public enum ServicesEnumeration {
    TUNNEL_MANAGEMENT(0, "Tunnel", CallbackStorage.QUEUE) {
        
        @Override
        public TunnelServiceHandler makeHandler() {
            // Each call builds a new handler, so every caller gets its own instance rather than a
            // shared one.
            return new TunnelServiceHandler();
        }
    },
    REGISTRY(1, "Registry", CallbackStorage.QUEUE) {
        
        @Override
        public ConfigCommandHandler makeHandler() {
            return new ConfigCommandHandler();
        }
    },
    GPS(2, "NPC GPS", CallbackStorage.QUEUE) {
        
        @Override
        public GpsServiceHandler makeHandler() {
            return new GpsServiceHandler();
        }
    },
    /**
     * NPC_SHELL is the only service using CallbackStorage.MAP; XML_CONFIG uses QUEUE_OR_MAP and
     * every other constant uses QUEUE.
     */
    NPC_SHELL (3, "NPC Shell", CallbackStorage.MAP) {
        
        @Override
        public ShellServiceHandler makeHandler() {
            return new ShellServiceHandler();
        }
    },
    /**
     * Ids jump from 3 to 5 here, so slot 4 of INT_MAPPING stays null.
     */
    NPC_FILE(5, "NPC File", CallbackStorage.QUEUE) {
        
        @Override
        public FileServiceHandler makeHandler() {
            return new FileServiceHandler();
        }
    },
    NPC_RPC(6, "NPC RPC", CallbackStorage.QUEUE) {
        
        @Override
        public RpcServiceHandler makeHandler() {
            return new RpcServiceHandler();
        }
    },
    FTP(7, "FTP", CallbackStorage.QUEUE) {
        
        @Override
        public FtpServiceHandler makeHandler() {
            return new FtpServiceHandler();
        }
    },
    INVENTORY(8, "INVENTORY", CallbackStorage.QUEUE) {
        
        @Override
        public InventoryServiceHandler makeHandler() {
            return new InventoryServiceHandler();
        }
    },
    XML_CONFIG(9, "XML Configuration", CallbackStorage.QUEUE_OR_MAP) {
        
        @Override
        public XmlConfigServiceHandler makeHandler() {
            return new XmlConfigServiceHandler();
        }
    },
    SIMPLE_REQUEST(10, "Simple Request", CallbackStorage.QUEUE) {
        
        @Override
        public SimpleRequestServiceHandler makeHandler() {
            return new SimpleRequestServiceHandler();
        }
    },
    PARAMETERS(11, "Parameters", CallbackStorage.QUEUE) {
        
        @Override
        public ParametersHandler makeHandler() {
            return new ParametersHandler();
        }
    },    
    SESSION_MANAGEMENT(12, "Session Management", CallbackStorage.QUEUE) {
        
        @Override
        public SessionServiceHandler makeHandler() {
            return new SessionServiceHandler();
        }
    },    
    PING(13, "Ping", CallbackStorage.QUEUE) {
        
        @Override
        public PingServiceHandler makeHandler() {
            return new PingServiceHandler();
        }
    },    
    SECURITY(14, "Security", CallbackStorage.QUEUE) {
        
        @Override
        public SecurityServiceHandler makeHandler() {
            return new SecurityServiceHandler();
        }
    },    
    SP_CONFIG(15, "Sp_Config", CallbackStorage.QUEUE) {
        
        @Override
        public SpConfigServiceHandler makeHandler() {
            return new SpConfigServiceHandler();
        }
    };    
    
    
    
    private final int id;
    private final String name;
    private final CallbackStorage cbStorage;
    
    /**
     * Each constant supplies its own body returning its concrete handler class; callers going
     * through the enum type see it as ServiceDataHandler.
     */
    public abstract ServiceDataHandler makeHandler();

    /**
     * Size of the lookup array: every id must be below 16, or the static block below throws
     * ArrayIndexOutOfBoundsException while the enum is initialised.
     */
    private static final int SERVICE_COUNT = 16;
    private static final ServicesEnumeration[] INT_MAPPING = new ServicesEnumeration[SERVICE_COUNT];

    static {
        //static initialisation...
        for (ServicesEnumeration se : values()) {
            // Runs after all constants exist, because enum constants are created before later
            // static fields, so the constructor cannot fill this array itself. A repeated id would
            // leave only the later constant reachable.
            INT_MAPPING[se.id] = se;
        }
    }
    ServicesEnumeration(int id, String name, CallbackStorage cbStorage) {
        // Rejects ids outside 0..Header.MAX_ID; a throw here aborts class initialisation, so first
        // use of the enum fails with ExceptionInInitializerError.
        if (id < 0 || id > Header.MAX_ID) {
            throw new IllegalArgumentException(
                    "Service ID cannot be greater than Header.MAX_ID (="+(Header.MAX_ID)+")");
        }   
        this.id = id;
        this.name = name;      
        this.cbStorage = cbStorage;        
    }
    public String getName() {
        return name;
    }
    public int getId() {
        return id;
    }
    public CallbackStorage getCbStorage() {
        return cbStorage;
    }
    

    @Override
    public String toString() {
        // For example NPC_SHELL prints as "3: NPC Shell".
        return id + ": " + name;
    }

    public static ServicesEnumeration fromId(int id) throws NPException {
        ServicesEnumeration se;
        // The range test comes first so the array read stays in bounds; an in-range id with no
        // constant, such as 4, finds a null slot and takes the throw branch just like -1 or 16.
        if (id>=0 && id < SERVICE_COUNT &&
                (se=INT_MAPPING[id])!=null) {
            return se;
        } else {
            throw new NPException("Not a valid service Id");
        }
    }
}
