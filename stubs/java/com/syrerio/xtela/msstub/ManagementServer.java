// Stand-in for the Management Server (MS): serves Ping, Ident, SOAP and TRMI calls on 127.0.0.1. Not the real MS.
package com.syrerio.xtela.msstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syrerio.xtela.core.autoupdate.AutoUpdateData;
import com.syrerio.xtela.core.endpoint.AgentPropertyManagerFactory;
import com.syrerio.xtela.core.endpoint.AgentPropertyManagerMutable;
import com.syrerio.xtela.core.endpoint.Crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.Fault;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.Serializer;

/**
 * A plain stand-in for the MS. Every call served prints one line to System.out and to getLog().
 * <pre>
 *   ManagementServer -port 8080 -dir ms -user admin -password secret [-version 5888]
 *   ManagementServer -credentials &lt;install dir&gt; &lt;provider url&gt; &lt;uuid&gt; &lt;endpoint password&gt;
 * </pre>
 */
public class ManagementServer {

    private static final ThreadLocal<String> CALLER = new ThreadLocal<String>();
    private static final ThreadLocal<String> NOTE = new ThreadLocal<String>();
    private static SOAPMappingRegistry smr;

    private final int requestedPort;
    private final String installUser, installPassword;
    private final Services services;
    private final Map<String, Object> bindings = new LinkedHashMap<String, Object>();
    private final List<String> log = new ArrayList<String>();
    private HttpServer http;
    private ExecutorService pool;

    public ManagementServer(int port, File dir, String installUser, String installPassword, int version) {
        this.requestedPort = port;
        this.installUser = installUser;
        this.installPassword = installPassword;
        this.services = new Services(dir, version);
    }

    /** The user name of the call being served. */
    static String caller() { return CALLER.get(); }

    /** Adds a remark to the line printed for the call being served. */
    static void note(String s) { NOTE.set(NOTE.get() == null ? s : NOTE.get() + "; " + s); }

    /** The registry, built from the "soaptypes" bundle the way the agent's SOAPContext builds it. */
    static synchronized SOAPMappingRegistry registry() throws Exception {
        if (smr == null) {
            SOAPMappingRegistry r = new SOAPMappingRegistry();
            ResourceBundle bundle = ResourceBundle.getBundle("soaptypes");
            for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements();) {
                String typeName = keys.nextElement();
                Object ser = Class.forName(bundle.getString(typeName)).newInstance();
                r.mapTypes(Constants.NS_URI_SOAP_ENC, new QName("urn:xml-soap", typeName), Class.forName(typeName),
                           (Serializer) ser, (Deserializer) ser);
            }
            smr = r;
        }
        return smr;
    }

    public synchronized void start() throws IOException {
        services.dir.mkdirs();
        services.loadEndpoints();
        try {
            registry();
        } catch (Exception e) {
            throw new IOException("cannot build the SOAP mapping registry from soaptypes.properties: " + e, e);
        }
        synchronized (bindings) {
            bindings.put("version", services.new VersionService());
            bindings.put("license", services.new LicenseService());
            bindings.put("auth", services.new AuthService());
            bindings.put("taskmgr", services.new TaskService());
            bindings.put("tecforward", services.new TecService());
            bindings.put("autoupdate", services.new AutoUpdateService());
            bindings.put("upload", new Services.UploadService());
            bindings.put("proxy_parameters", new Services.ProxyParametersService());
            bindings.put("eventcollection", new Services.EventCollectionService());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "ms-stub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        log("MS: serving " + getBaseURL() + " from " + services.dir + " (version " + services.version + ")");
    }

    public int getPort() { return http.getAddress().getPort(); }

    public String getBaseURL() { return "http://127.0.0.1:" + getPort() + "/"; }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public List<String> getLog() {
        synchronized (log) { return new ArrayList<String>(log); }
    }

    private void log(String line) {
        synchronized (log) {
            System.out.println(line);
            log.add(line);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            String[] cred = basic(ex);
            if (path.endsWith("/PingServlet")) {
                log("MS: ping");
                reply(ex, 200, "text/plain", "Management Server stand-in is up\n".getBytes("UTF-8"));
            } else if (path.endsWith("IdentServlet")) {
                boolean ok = cred != null && cred[0].equals(installUser) && cred[1].equals(installPassword);
                log("MS: ident " + (cred == null ? "(no credentials)" : cred[0]) + " -> " + (ok ? 200 : 401));
                reply(ex, ok ? 200 : 401, "text/plain", new byte[0]);
            } else if (path.endsWith("SOAPServlet") || path.endsWith("TRMIServlet")) {
                boolean soap = path.endsWith("SOAPServlet");
                if (!authenticated(cred)) {
                    log("MS: " + (soap ? "SOAP" : "TRMI") + " 401 for " + (cred == null ? "(no credentials)" : cred[0]));
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"MS\"");
                    reply(ex, 401, "text/plain", new byte[0]);
                    return;
                }
                CALLER.set(cred[0]);
                NOTE.remove();
                try {
                    if (soap) soap(ex, body); else trmi(ex, body);
                } finally {
                    CALLER.remove();
                    NOTE.remove();
                }
            } else {
                log("MS: 404 " + path);
                reply(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Throwable t) {
            log("MS: internal error " + t);
            t.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(t).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    private boolean authenticated(String[] cred) {
        if (cred == null) return false;
        if (cred[0].equals(installUser) && cred[1].equals(installPassword)) return true;
        Services.Record r = services.endpoint(cred[0]);
        return r != null && r.password != null && r.password.equals(cred[1]);
    }

    private static String[] basic(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.trim().regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            String s = new String(Base64.getMimeDecoder().decode(h.trim().substring(6).trim()), "UTF-8");
            int i = s.indexOf(':');
            return i < 0 ? null : new String[] { s.substring(0, i), s.substring(i + 1) };
        } catch (Exception e) {
            return null;
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    // ---- SOAP ----

    private void soap(HttpExchange ex, byte[] body) throws Exception {
        org.apache.soap.rpc.SOAPContext ctx = new org.apache.soap.rpc.SOAPContext();
        String target = "?", method = "?";
        Response answer;
        Object[] args = new Object[0];
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Envelope env = Envelope.unmarshall(dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body))
                                               .getDocumentElement());
            // Call.extractFromEnvelope needs a servlet ServiceManager; read the call as a Response
            // instead, which decodes with the given registry: its "return value" is the first argument.
            Response call = Response.extractFromEnvelope(env, registry(), ctx);
            target = call.getTargetObjectURI();
            method = call.getMethodName();
            List<Parameter> ps = new ArrayList<Parameter>();
            if (call.getReturnValue() != null) ps.add(call.getReturnValue());
            if (call.getParams() != null) for (Object p : call.getParams()) ps.add((Parameter) p);
            args = new Object[ps.size()];
            for (int i = 0; i < args.length; i++) args[i] = ps.get(i).getValue();
            if ("rebind".equals(method) && "context".equals(target) && ps.size() == 1) {
                args = new Object[] { ps.get(0).getName(), args[0] };   // the parameter's name is the binding name
            }
            Object result;
            Class<?> type;
            if ("context".equals(target)) {
                result = contextCall(method, args);
                type = "lookup".equals(method) ? String[].class : void.class;
            } else {
                Object obj = bound(target);
                Method m = pick(obj, method, args, null);
                result = invoke(obj, m, args);
                type = m.getReturnType();
            }
            Parameter ret = null;
            if (type != void.class) {
                ret = new Parameter("return", result != null ? result.getClass() : boxed(type), result, null);
            }
            answer = new Response(target, method, ret, null, null, Constants.NS_URI_SOAP_ENC, ctx);
            served(target, method, args, type, result);
        } catch (Throwable t) {
            if (t instanceof InvocationTargetException) t = t.getCause();
            Fault f = new Fault();
            f.setFaultCode(t.getClass().getName());
            f.setFaultString(t.getMessage() == null ? "" : t.getMessage());
            answer = new Response(target, method, f, null, null, Constants.NS_URI_SOAP_ENC, ctx);
            served(target, method, args, void.class, null, t);
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        Writer w = new OutputStreamWriter(bo, "UTF-8");
        answer.buildEnvelope().marshall(w, registry(), ctx);
        w.flush();
        reply(ex, 200, "text/xml; charset=utf-8", bo.toByteArray());
    }

    // ---- TRMI ----

    private void trmi(HttpExchange ex, byte[] body) throws Exception {
        String target = ex.getRequestHeaders().getFirst("objectID"), method = ex.getRequestHeaders().getFirst("method");
        Object answer;
        Object[] args = new Object[0];
        try {
            Object[] msg = (Object[]) new ObjectInputStream(new ByteArrayInputStream(body)).readObject();
            if ("context".equals(target)) {
                args = msg;
                answer = contextCall(method, msg);
                served(target, method, args, "lookup".equals(method) ? String[].class : void.class, answer);
            } else {
                Object obj = bound(target);
                args = Arrays.copyOfRange(msg, 1, msg.length);
                Method m = pick(obj, method, args, (String[]) msg[0]);
                answer = invoke(obj, m, args);
                served(target, method, args, m.getReturnType(), answer);
            }
        } catch (Throwable t) {
            answer = t instanceof InvocationTargetException ? t.getCause() : t;
            served(target, method, args, void.class, null, (Throwable) answer);
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bo);
            out.writeObject(answer);
            out.close();
        } catch (IOException e) {
            bo.reset();
            ObjectOutputStream out = new ObjectOutputStream(bo);
            out.writeObject(new RemoteException("answer not serializable: " + e));
            out.close();
        }
        reply(ex, 200, "java/object", bo.toByteArray());
    }

    // ---- naming and invocation ----

    private Object contextCall(String method, Object[] a) throws NamingException {
        synchronized (bindings) {
            if ("lookup".equals(method)) {
                Class<?>[] ifs = com.syrerio.xtela.core.proto.soap.SOAPContext.getInterfaces(bound((String) a[0]));
                String[] names = new String[ifs.length];
                for (int i = 0; i < ifs.length; i++) names[i] = ifs[i].getName();
                return names;
            } else if ("bind".equals(method)) {
                if (bindings.containsKey((String) a[0])) throw new NameAlreadyBoundException(a[0] + " is already bound");
                bindings.put((String) a[0], a[1]);
            } else if ("rebind".equals(method)) {
                bindings.put((String) a[0], a[1]);
            } else if ("rename".equals(method)) {
                Object o = bound((String) a[0]);
                if (bindings.containsKey((String) a[1])) throw new NameAlreadyBoundException(a[1] + " is already bound");
                bindings.remove(a[0]);
                bindings.put((String) a[1], o);
            } else if ("unbind".equals(method)) {
                bindings.remove(a[0]);
            } else {
                throw new NamingException(method + " not supported");
            }
            return null;
        }
    }

    private Object bound(String name) throws NameNotFoundException {
        synchronized (bindings) {
            Object o = bindings.get(name);
            if (o == null) throw new NameNotFoundException(name + " is not bound");
            return o;
        }
    }

    /** The method of the object's interfaces with that name, argument count and (given or fitting) types. */
    private static Method pick(Object obj, String name, Object[] args, String[] typeNames) throws NoSuchMethodException {
        for (Class<?> i : com.syrerio.xtela.core.proto.soap.SOAPContext.getInterfaces(obj)) {
            for (Method m : i.getMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (!m.getName().equals(name) || p.length != args.length) continue;
                boolean fits = true;
                for (int k = 0; k < p.length && fits; k++) {
                    fits = typeNames != null ? p[k].getName().equals(typeNames[k])
                        : args[k] == null ? !p[k].isPrimitive()
                        : boxed(p[k]).isInstance(args[k]) || (p[k].isArray() && args[k].getClass().isArray());
                }
                if (fits) return m;
            }
        }
        throw new NoSuchMethodException(name + " with " + args.length + " argument(s) on " + obj.getClass().getName());
    }

    private static Object invoke(Object obj, Method m, Object[] args) throws Exception {
        Class<?>[] p = m.getParameterTypes();
        for (int k = 0; k < p.length; k++) {
            if (p[k].isArray() && args[k] != null && !p[k].isInstance(args[k])) {   // e.g. an Object[] for a TWXMEvent[]
                Object a = Array.newInstance(p[k].getComponentType(), Array.getLength(args[k]));
                for (int j = 0; j < Array.getLength(a); j++) Array.set(a, j, Array.get(args[k], j));
                args[k] = a;
            }
        }
        return m.invoke(obj, args);
    }

    private static Class<?> boxed(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == boolean.class) return Boolean.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Character.class;
    }

    private void served(String target, String method, Object[] args, Class<?> type, Object result) {
        served(target, method, args, type, result, null);
    }

    private void served(String target, String method, Object[] args, Class<?> type, Object result, Throwable t) {
        StringBuilder sb = new StringBuilder("MS: ").append(target).append('.').append(method)
            .append(" by ").append(caller());
        if (args.length > 0) {
            sb.append(": ");
            for (int i = 0; i < args.length; i++) sb.append(i == 0 ? "" : ", ").append(show(args[i]));
        }
        if (t != null) sb.append(" -> threw ").append(t);
        else if (type != void.class) sb.append(" -> ").append(show(result));
        if (NOTE.get() != null) sb.append(" [").append(NOTE.get()).append(']');
        log(sb.toString().replace("\r", "\\r").replace("\n", "\\n"));
    }

    private static String show(Object o) {
        if (o instanceof byte[]) return "byte[" + ((byte[]) o).length + "]";
        if (o instanceof Object[]) return Arrays.deepToString((Object[]) o);
        if (o instanceof AutoUpdateData) return "AutoUpdateData[" + ((AutoUpdateData) o).getJarData().length + " bytes]";
        return String.valueOf(o);
    }

    // ---- command line ----

    public static void main(String[] args) throws Exception {
        if (args.length == 5 && "-credentials".equals(args[0])) {
            System.setProperty("xs.user.dir", args[1]);
            AgentPropertyManagerMutable pm = AgentPropertyManagerFactory.getInstanceMutable();
            pm.setProperty(Context.PROVIDER_URL, args[2]);
            pm.setProperty(Context.SECURITY_PRINCIPAL, args[3]);
            pm.setProperty(Context.SECURITY_CREDENTIALS, new Crypto().encrypt(args[4], args[3]));
            pm.persist();
            System.out.println("MS: credentials of " + args[3] + " written to " + args[1]);
            return;
        }
        int port = -1, version = 5888;
        String dir = null, user = null, password = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("-port".equals(args[i])) port = Integer.parseInt(args[i + 1]);
            else if ("-dir".equals(args[i])) dir = args[i + 1];
            else if ("-user".equals(args[i])) user = args[i + 1];
            else if ("-password".equals(args[i])) password = args[i + 1];
            else if ("-version".equals(args[i])) version = Integer.parseInt(args[i + 1]);
            else { port = -1; break; }
        }
        if (port < 0 || dir == null || user == null || password == null || args.length % 2 != 0) {
            System.err.println("usage: ManagementServer -port <port> -dir <dir> -user <install user> "
                               + "-password <install password> [-version <n>]\n"
                               + "       ManagementServer -credentials <install dir> <provider url> <uuid> <password>");
            System.exit(2);
        }
        new ManagementServer(port, new File(dir), user, password, version).start();
    }
}
