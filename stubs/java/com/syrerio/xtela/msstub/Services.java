// Stand-in for the Management Server (MS): the services it binds by name. Not the real MS.
package com.syrerio.xtela.msstub;

import com.syrerio.xtela.core.autoupdate.AutoUpdate;
import com.syrerio.xtela.core.autoupdate.AutoUpdateData;
import com.syrerio.xtela.core.framework.event.TWXMEvent;
import com.syrerio.xtela.core.framework.tec.TECForward;
import com.syrerio.xtela.core.license.License;
import com.syrerio.xtela.core.objectmodel.common.EventCollectionIF;
import com.syrerio.xtela.core.objectmodel.kernel.XtelaDBException;
import com.syrerio.xtela.core.objectmodel.resources.EndPoint;
import com.syrerio.xtela.core.objectmodel.resources.ProxyParametersIF;
import com.syrerio.xtela.core.objectmodel.wcm.TaskParametersIF;
import com.syrerio.xtela.core.security.Auth;
import com.syrerio.xtela.core.task.Task;
import com.syrerio.xtela.core.task.TaskMgr;
import com.syrerio.xtela.core.uploader.Upload;
import com.syrerio.xtela.core.version.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The services of the stand-in MS. Each service is a public nested class
 * implementing the agent's interface; the state they share lives here.
 * ManagementServer.note adds a remark to the one line printed for the call.
 */
public class Services {

    /** One endpoint known to the MS. */
    public static class Record {
        final String uuid, password;
        final int flags;
        String name, description, ip, kind;
        EndPoint reported;                       // the last updateEndpoint
        final List<String> vhosts = new ArrayList<String>();
        final Map<String, Integer> taskStates = new LinkedHashMap<String, Integer>();

        Record(String uuid, String password, int flags, String description) {
            this.uuid = uuid; this.password = password; this.flags = flags; this.description = description;
        }

        public String toString() {
            return "endpoint " + uuid + " (" + kind + ", flags=0x" + Integer.toHexString(flags) + ", name=" + name
                + ", description=" + description + ", ip=" + ip + ")";
        }
    }

    final int version;
    final File dir;
    final Map<String, Record> endpoints = new LinkedHashMap<String, Record>();

    Services(File dir, int version) {
        this.dir = dir;
        this.version = version;
    }

    /** Reads <dir>/endpoints.properties: uuid=password;flags;description. */
    void loadEndpoints() throws IOException {
        Properties p = load(new File(dir, "endpoints.properties"));
        for (String uuid : p.stringPropertyNames()) {
            String[] f = p.getProperty(uuid).split(";", 3);
            int flags = f.length > 1 && f[1].trim().length() > 0 ? (int) Long.decode(f[1].trim()).longValue() : 0;
            Record r = new Record(uuid, f[0], flags, f.length > 2 ? f[2] : uuid);
            r.kind = "endpoints.properties";
            synchronized (endpoints) { endpoints.put(uuid, r); }
        }
    }

    Record endpoint(String uuid) {
        synchronized (endpoints) { return uuid == null ? null : endpoints.get(uuid); }
    }

    /** The calling endpoint's record; install users are refused. */
    Record caller() throws RemoteException {
        Record r = endpoint(ManagementServer.caller());
        if (r == null) throw new RemoteException("caller " + ManagementServer.caller() + " is not a registered endpoint");
        return r;
    }

    static Properties load(File f) throws IOException {
        Properties p = new Properties();
        if (f.isFile()) {
            InputStream in = new FileInputStream(f);
            try { p.load(in); } finally { in.close(); }
        }
        return p;
    }

    public class VersionService implements Version {
        public int getVersion(int component) { return version; }
        public String getDisplayString(int component) { return "build " + version; }
    }

    /** The licence server stand-in: it never finds a valid key. */
    public class LicenseService implements License {
        public boolean hasValidKey() { return false; }
    }

    public class AuthService implements Auth {
        public void createAPEndpoint(String uuid, String name, String description, String ip, String installUser,
                                     String password, int flags) {
            create("AP", uuid, name, description, ip, password, flags, null);
        }
        public void createAPEndpoint(String uuid, String name, String description, String ip, String installUser,
                                     String password, int flags, String stmrUrl) {
            create("AP", uuid, name, description, ip, password, flags, stmrUrl);
        }
        public void createWCMEndpoint(String uuid, String name, String description, String ip, String installUser,
                                      String password, int flags, String stmrUrl) {
            create("WCM", uuid, name, description, ip, password, flags, stmrUrl);
        }
        public void createAPCollectorEndpoint(String uuid, String name, String description, String ip,
                                              String installUser, String password, int flags) {
            create("APC", uuid, name, description, ip, password, flags, null);
        }
        public void createUtilityEndpoint(String uuid, String name, String description, String ip,
                                          String installUser, String password, int flags) {
            create("Utility", uuid, name, description, ip, password, flags, null);
        }
        private void create(String kind, String uuid, String name, String description, String ip, String password,
                            int flags, String stmrUrl) {
            Record r = new Record(uuid, password, flags, description);
            r.kind = kind; r.name = name; r.ip = ip;
            synchronized (endpoints) { endpoints.put(uuid, r); }
            ManagementServer.note("recorded " + r + (stmrUrl == null ? "" : ", stmrUrl=" + stmrUrl));
        }
        public void addEndpointToVirtualHost(String uuid, String dn, String filterType, String filter)
            throws XtelaDBException {
            Record r = endpoint(uuid);
            if (r == null) throw new XtelaDBException("unknown endpoint " + uuid);
            synchronized (r) { r.vhosts.add(dn + ";" + filterType + ";" + filter); }
            ManagementServer.note(uuid + " added to virtual host " + dn);
        }
        public void deletePrincipal(String uuid) {
            Record r;
            synchronized (endpoints) { r = endpoints.remove(uuid); }
            ManagementServer.note(r == null ? "no such endpoint" : "removed " + r);
        }
    }

    public class TaskService implements TaskMgr {
        private final Map<String, List<TaskParametersIF>> queues = new HashMap<String, List<TaskParametersIF>>();
        private final Map<String, TaskParametersIF> handedOut = new HashMap<String, TaskParametersIF>();
        private final Map<String, String> taskEndpoint = new HashMap<String, String>();
        private final Set<String> requeued = new HashSet<String>();

        public EndPoint getEndpoint() throws RemoteException {
            Record r = caller();
            EndPoint ep = new EndPoint();
            ep.setDescription(r.description);
            ep.setFeatures(r.flags);
            ep.setIpaddress(r.ip);
            return ep;
        }

        public void updateEndpoint(EndPoint endpoint) throws RemoteException {
            Record r = caller();
            synchronized (r) { r.reported = endpoint; if (endpoint != null) r.ip = endpoint.getIpaddress(); }
        }

        public synchronized void updateTaskMap(String taskId, int state) throws RemoteException {
            Record r = caller();
            synchronized (r) { r.taskStates.put(taskId, state); }
            String stateName = state == Task.COMPLETED ? "COMPLETED" : state == Task.INCOMPLETE ? "INCOMPLETE" : "?";
            TaskParametersIF t = handedOut.get(taskId);
            if (state == Task.INCOMPLETE && t != null && requeued.add(taskId)) {
                queue(taskEndpoint.get(taskId), t);
                ManagementServer.note(stateName + ", queued again");
            } else {
                ManagementServer.note(stateName);
            }
        }

        public String getResourceData(String name) throws RemoteException {
            try {
                return load(new File(dir, "resources.properties")).getProperty(name);
            } catch (IOException e) {
                throw new RemoteException("cannot read resources.properties", e);
            }
        }

        public void deliverEvents(TWXMEvent[] events) throws RemoteException {
            caller();
            ManagementServer.note((events == null ? 0 : events.length) + " event(s)");
        }

        public synchronized TaskParametersIF[] getTasks() throws RemoteException {
            Record r = caller();
            pickUpTaskFiles();
            List<TaskParametersIF> q = queues.remove(r.uuid);
            return q == null ? new TaskParametersIF[0] : q.toArray(new TaskParametersIF[q.size()]);
        }

        private void queue(String uuid, TaskParametersIF t) {
            List<TaskParametersIF> q = queues.get(uuid);
            if (q == null) queues.put(uuid, q = new ArrayList<TaskParametersIF>());
            q.add(t);
        }

        /** Each <dir>/tasks/*.properties is queued once, then renamed to *.properties.taken (or .bad). */
        private void pickUpTaskFiles() {
            File[] files = new File(dir, "tasks").listFiles();
            if (files == null) return;
            Arrays.sort(files);
            for (File f : files) {
                if (!f.getName().endsWith(".properties")) continue;
                String outcome = ".taken";
                try {
                    Properties p = load(f);
                    String uuid = p.getProperty("endpoint"), taskId = p.getProperty("taskID");
                    Object params = Class.forName(p.getProperty("parameters")).newInstance();
                    for (String key : p.stringPropertyNames()) {
                        if (key.equals("endpoint") || key.equals("parameters")) continue;
                        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                        params.getClass().getMethod(setter, String.class).invoke(params, p.getProperty(key));
                    }
                    handedOut.put(taskId, (TaskParametersIF) params);
                    taskEndpoint.put(taskId, uuid);
                    queue(uuid, (TaskParametersIF) params);
                } catch (Exception e) {
                    outcome = ".bad";
                    ManagementServer.note("bad task file " + f.getName() + ": " + e);
                }
                f.renameTo(new File(f.getPath() + outcome));
            }
        }
    }

    public class TecService implements TECForward {
        private final List<String> queue = new ArrayList<String>();

        /** Events come from <dir>/tec/*, one a line; a file is deleted once read. */
        public synchronized String getEvents(String kind) throws RemoteException {
            File[] files = new File(dir, "tec").listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    if (!f.isFile()) continue;
                    try {
                        for (String line : Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
                            if (line.trim().length() > 0) queue.add(line);
                        }
                    } catch (IOException e) {
                        throw new RemoteException("cannot read " + f, e);
                    }
                    f.delete();
                }
            }
            if (queue.isEmpty()) return "null";
            StringBuilder sb = new StringBuilder();
            for (String e : queue) sb.append(sb.length() == 0 ? "" : "\n").append(e);
            queue.clear();
            return sb.toString();
        }
    }

    public class AutoUpdateService implements AutoUpdate {
        /** Per caller, the digests of the jars it reported a successful update for. */
        private final Map<String, Set<String>> done = new HashMap<String, Set<String>>();

        private File jar(String name) { return new File(dir, "update" + File.separator + name); }

        private byte[] bytes(File f) throws RemoteException {
            try {
                return f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            } catch (IOException e) {
                throw new RemoteException("cannot read " + f, e);
            }
        }

        private byte[] sha(byte[] data) throws RemoteException {
            try {
                return MessageDigest.getInstance("SHA").digest(data);
            } catch (Exception e) {
                throw new RemoteException("no SHA digest", e);
            }
        }

        private String key(String name) throws RemoteException {
            return new java.math.BigInteger(1, sha(bytes(jar(name)))).toString(16);
        }

        private synchronized boolean available(String name) throws RemoteException {
            if (!jar(name).isFile()) return false;
            Set<String> s = done.get(ManagementServer.caller());
            return s == null || !s.contains(key(name));
        }

        private AutoUpdateData data(String name) throws RemoteException {
            byte[] b = bytes(jar(name));
            ManagementServer.note(name + ": " + b.length + " bytes");
            return new AutoUpdateData(b, sha(b));
        }

        public boolean isUpdateAvailable() throws RemoteException { return available("update.jar"); }
        public boolean isNewAutoUpdaterAvailable() throws RemoteException { return available("autoupdater.jar"); }
        public AutoUpdateData getUpdate() throws RemoteException { return data("update.jar"); }
        public AutoUpdateData getAutoUpdater() throws RemoteException { return data("autoupdater.jar"); }

        public synchronized void udpateSuccessful(boolean successful) throws RemoteException {
            if (!successful) { ManagementServer.note("update failed"); return; }
            Set<String> s = done.get(ManagementServer.caller());
            if (s == null) done.put(ManagementServer.caller(), s = new HashSet<String>());
            for (String name : new String[] { "update.jar", "autoupdater.jar" }) {
                if (jar(name).isFile()) s.add(key(name));
            }
            ManagementServer.note("update done");
        }
    }

    public static class UploadService implements Upload { }

    public static class ProxyParametersService implements ProxyParametersIF { }

    public static class EventCollectionService implements EventCollectionIF { }
}
