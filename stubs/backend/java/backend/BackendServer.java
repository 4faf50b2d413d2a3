/*
 * Stand-in: the backend replacement for the app's server, which can't be had. A plain HTTP server on this machine
 * (http://localhost:8765 by default) that speaks the protocol the app's code expects (catalogue, issue list, pages,
 * categories, category menu, theme, install key, push token, post-it, permissions, login, register, register form
 * fields, web pages and the files they name), built at run time from the sample data in stubs/backend/data.
 * Images, HTML and zip pages, the sound, the video and the theme zip are generated. JDK only; Java 8 source.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class BackendServer {

    public static final int DEFAULT_PORT = 8765;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final String[] CLIENTE_ATTRS = {"nome", "ep", "installUrl", "pushUrl", "postItUrl", "registerUrl",
            "cadastroUrl", "forgetUrl", "urlForgetUsername", "allowRegister", "allowForget", "permissionsUrl",
            "contactUrl", "urltheme", "fontcolor", "linecolor", "SystemBarWhite"};
    private static final int PAGE_W = 1000, PAGE_H = 1400;

    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;

    // the sample data
    private final Properties client, web;
    private final List<Map<String, String>> publications, issues, pages, hotspots, banners, categories, menu, fields;
    private final List<Map<String, String>> users;

    // what the app sent
    private final List<String> installKeys = new CopyOnWriteArrayList<String>();
    private final List<Map<String, String>> installs = new CopyOnWriteArrayList<Map<String, String>>();
    private final List<Map<String, String>> pushTokens = new CopyOnWriteArrayList<Map<String, String>>();
    private final List<Map<String, String>> postIts = new CopyOnWriteArrayList<Map<String, String>>();
    private final List<Map<String, String>> registeredUsers = new CopyOnWriteArrayList<Map<String, String>>();
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final AtomicInteger lastKey = new AtomicInteger(1000), lastPostIt = new AtomicInteger(0);
    private final Map<String, byte[]> made = new ConcurrentHashMap<String, byte[]>();

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer backend = start(port);
        System.out.println("Backend replacement on " + backend.baseUrl() + "/ (data: " + dataDir() + ")");
    }

    /** Starts a server on the port with the data of stubs/backend/data (or the system property backend.data). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port, dataDir());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static File dataDir() {
        return new File(System.getProperty("backend.data", "stubs/backend/data"));
    }

    BackendServer(int port, File data) throws IOException {
        System.setProperty("java.awt.headless", "true");
        client = properties(new File(data, "client.properties"));
        web = properties(new File(data, "web.properties"));
        publications = csv(new File(data, "publications.csv"));
        issues = csv(new File(data, "issues.csv"));
        pages = csv(new File(data, "pages.csv"));
        hotspots = csv(new File(data, "hotspots.csv"));
        banners = csv(new File(data, "banners.csv"));
        categories = csv(new File(data, "categories.csv"));
        menu = csv(new File(data, "menu.csv"));
        fields = csv(new File(data, "fields.csv"));
        users = new CopyOnWriteArrayList<Map<String, String>>(csv(new File(data, "users.csv")));
        base = "http://localhost:" + port;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- read access for tests

    public String baseUrl() { return base; }
    /** The install keys handed out (E6), in order. */
    public List<String> installKeys() { return new ArrayList<String>(installKeys); }
    /** Each install request: key, user, device, versao, ep, cd. */
    public List<Map<String, String>> installs() { return new ArrayList<Map<String, String>>(installs); }
    /** Each push registration (E7): chave (the install key), token, ep, cd. */
    public List<Map<String, String>> pushTokens() { return new ArrayList<Map<String, String>>(pushTokens); }
    /** Each post-it (E8): id (the id answered) and data (the JSON the app sent). */
    public List<Map<String, String>> postIts() { return new ArrayList<Map<String, String>>(postIts); }
    /** Each registration accepted (E11): the form fields the app posted. */
    public List<Map<String, String>> registeredUsers() { return new ArrayList<Map<String, String>>(registeredUsers); }
    /** Every request, as "METHOD uri". */
    public List<String> requests() { return new ArrayList<String>(requests); }

    // ---- HTTP

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            URI uri = ex.getRequestURI();
            requests.add(ex.getRequestMethod() + " " + uri);
            Map<String, String> q = query(uri.getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(query(new String(readAll(ex.getRequestBody()), UTF8)));
            }
            // a proxy request carries an absolute URI: only its path counts
            reply = route(uri.getPath() == null ? "/" : uri.getPath(), q);
        } catch (Exception e) {
            reply = text(500, "Erro: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
        ex.close();
    }

    private Reply route(String path, Map<String, String> q) throws IOException {
        if (path.equals("/service")) {
            if (q.containsKey("ed")) {
                String xml = pagesXml(q.get("cd"), q.get("ed"));
                return xml == null ? text(404, "Edição não encontrada") : xml(xml);
            }
            boolean oneCd = q.containsKey("cd") && !q.containsKey("ep") && !q.containsKey("service");
            if (q.containsKey("ep") && !q.get("ep").equals(client.getProperty("ep"))) {
                return xml(catalogueXml("", q.get("ano")));   // another client: no publications
            }
            return xml(catalogueXml(oneCd ? q.get("cd") : null, q.get("ano")));
        }
        if (path.equals("/categories")) return xml(categoriesXml());
        if (path.startsWith("/menu/") && path.endsWith(".json")) {
            return new Reply(200, "application/json; charset=UTF-8", menuJson(path.substring(6, path.length() - 5), "").getBytes(UTF8));
        }
        if (path.equals("/theme.zip")) return new Reply(200, "application/zip", themeZip());
        if (path.equals("/install")) {
            String key = "MF" + lastKey.incrementAndGet();
            installKeys.add(key);
            installs.add(record("key", key, "user", q.get("user"), "device", q.get("device"), "versao", q.get("versao"),
                    "ep", q.get("ep"), "cd", q.get("cd")));
            return text(200, key);
        }
        if (path.equals("/push")) {
            pushTokens.add(record("chave", q.get("chave"), "token", q.get("token"), "ep", q.get("ep"), "cd", q.get("cd")));
            return text(200, "ok");
        }
        if (path.equals("/postit")) {
            String id = String.valueOf(lastPostIt.incrementAndGet());
            postIts.add(record("id", id, "data", q.get("data")));
            return text(200, "[\"id:" + id + "\"]");
        }
        if (path.equals("/permissions")) return xml(permissionsXml(q.get("username"), q.get("senha")));
        if (path.equals("/login")) return text(200, String.valueOf(user(q.get("username"), q.get("password")) != null));
        if (path.equals("/register")) return text(200, register(q));
        if (path.equals("/app/campos.jsp")) return xml(fieldsXml(q.get("tipo"), q.get("param")));
        if (path.equals("/forget") && q.get("username") != null) {
            return text(200, String.format(web.getProperty("forget.sent"), q.get("username")));
        }
        String name = path.substring(1).replace(".html", "");
        if (web.getProperty(name + ".title") != null) {
            return html(web.getProperty(name + ".title"), web.getProperty(name + ".body", ""));
        }
        if (path.startsWith("/ler/")) {
            Map<String, String> issue = issue(path.substring(5).split("/")[0], path.substring(5).replaceAll(".*/", ""));
            if (issue != null) return html(issue.get("titulo"), "<p>" + issue.get("descricao") + "</p>");
        }
        if (path.startsWith("/files/")) {
            Reply file = file(path.substring(7));
            if (file != null) return file;
        }
        return text(404, "Não encontrado: " + path);
    }

    private static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=UTF-8", s.getBytes(UTF8));
    }

    private static Reply xml(String s) {
        return new Reply(200, "text/xml; charset=UTF-8", s.getBytes(UTF8));
    }

    private static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width, initial-scale=1\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=UTF-8", page.getBytes(UTF8));
    }

    // ---- XML answers

    /** E1a/E1b: the client, its app banners and its publications with their banners and issues. */
    private String catalogueXml(String onlyCd, String ano) {
        Xml x = new Xml().open("Maven");
        String[] attrs = new String[CLIENTE_ATTRS.length * 2];
        for (int i = 0; i < CLIENTE_ATTRS.length; i++) {
            attrs[2 * i] = CLIENTE_ATTRS[i];
            attrs[2 * i + 1] = url(client.getProperty(CLIENTE_ATTRS[i], ""));
        }
        x.open("Cliente", attrs);
        bannersXml(x, "app");
        for (Map<String, String> p : publications) {
            String cd = p.get("cd");
            if (onlyCd != null && !onlyCd.equals(cd)) continue;
            x.open("Revista", "cd", cd, "titulo", p.get("titulo"), "capaThumb", base + "/files/" + cd + "/capa.jpg",
                    "tipo", p.get("tipo"), "periodicidade", p.get("periodicidade"), "categoria", p.get("categoria"),
                    "prefixo", p.get("prefixo"), "sobre", p.get("sobre"), "background-landscape", base + "/files/" + cd + "/fundo-paisagem.jpg",
                    "background-portrait", base + "/files/" + cd + "/fundo-retrato.jpg", "lojaProdutoUrl", url(p.get("loja")),
                    "categoryIssueUrl", "sim".equals(p.get("menu")) ? base + "/menu/" + cd + ".json" : "");
            x.open("Banners");
            bannersXml(x, cd);
            x.close("Banners");
            for (Map<String, String> i : rows(issues, "cd", cd)) {
                if (ano == null || i.get("dia").startsWith(ano + "-")) edicaoXml(x, p, i);
            }
            x.close("Revista");
        }
        return x.close("Cliente").close("Maven").toString();
    }

    private void bannersXml(Xml x, String dono) {
        for (Map<String, String> b : rows(banners, "dono", dono)) {
            boolean image = "Imagem".equals(b.get("midia"));
            String[] attrs = {"width", b.get("largura"), "height", b.get("altura"), "tipo", b.get("tipo"),
                    "midia", b.get("midia"), "src", image ? url(b.get("conteudo")) : "", "link", url(b.get("link"))};
            if (image) x.empty("Banner", attrs);
            else x.text("Banner", b.get("conteudo"), attrs);
        }
    }

    private void edicaoXml(Xml x, Map<String, String> p, Map<String, String> i) {
        String cd = i.get("cd"), ed = i.get("ed"), dir = base + "/files/" + cd + "/" + ed;
        String epoch = String.valueOf(LocalDate.parse(i.get("dia")).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli());
        List<String> preview = new ArrayList<String>();
        for (Map<String, String> pg : rows(pages, "cd", cd, "ed", ed)) {
            if (preview.size() < 3) preview.add(dir + "/p" + pg.get("nr") + "_thumb.jpg");
        }
        x.open("Edicao", "ed", ed, "numero", i.get("numero"), "titulo", i.get("titulo"), "periodicidade",
                p.get("periodicidade"), "dataDescricao", i.get("dataDescricao"), "data", i.get("data"),
                "dataEpoch", epoch, "dataUpdate", epoch, "descricao", i.get("descricao"), "metatags", "",
                "cp", cd + "_" + ed, "preview", String.join(", ", preview), "categorias", i.get("categorias"),
                "adMagSmart", i.get("adMagSmart"));
        x.text("CapaEdicao", dir + "/p1_thumb.jpg");
        x.text("ID", i.get("id"));
        x.text("Acesso", i.get("acesso"), "valor", i.get("valor"));
        x.text("linkBrowser", base + "/ler/" + cd + "/" + ed);
        x.close("Edicao");
    }

    /** E1c: the pages of one issue with their hotspots, then the index. */
    private String pagesXml(String cd, String ed) {
        if (issue(cd, ed) == null) return null;
        String dir = base + "/files/" + cd + "/" + ed;
        Xml x = new Xml().open("Maven").open("Cliente").open("Revista", "cd", cd).open("Edicao", "ed", ed).open("Paginas");
        for (Map<String, String> pg : rows(pages, "cd", cd, "ed", ed)) {
            String nr = pg.get("nr"), p = dir + "/p" + nr;
            x.open("Pagina", "id", pageId(ed, nr), "nr", nr, "width", "" + PAGE_W, "height", "" + PAGE_H,
                    "img", pg.get("arquivo").isEmpty() ? p + ".jpg" : dir + "/" + pg.get("arquivo"), "thumb", p + "_thumb.jpg", "texto", p + ".txt", "xml", p + ".xml", "pdf", "", "svg", "");
            for (Map<String, String> h : hotspots) {
                if ((h.get("ed").equals("*") || h.get("ed").equals(ed)) && h.get("pagina").equals(nr)) hotspotXml(x, h, dir);
            }
            x.close("Pagina");
        }
        x.close("Paginas").open("Indice");
        for (Map<String, String> pg : rows(pages, "cd", cd, "ed", ed)) {
            if (!pg.get("titulo").isEmpty()) x.text("Item", pg.get("titulo"), "pagina", pageId(ed, pg.get("nr")));
        }
        return x.close("Indice").close("Edicao").close("Revista").close("Cliente").close("Maven").toString();
    }

    private void hotspotXml(Xml x, Map<String, String> h, String dir) {
        String tipo = h.get("tipo"), dest = h.get("destino");
        String file = dest.startsWith("/") ? base + dest : dir + "/" + dest;
        String[] box = {"x", h.get("x"), "y", h.get("y"), "width", h.get("largura"), "height", h.get("altura"), "icone", ""};
        if (tipo.equals("link")) x.empty("link", concat(box, "href", url(dest), "tipo", "V"));
        else if (tipo.equals("web")) x.empty("link", concat(box, "href", url(dest), "tipo", "E"));
        else if (tipo.equals("mail")) x.empty("link", concat(box, "href", "mailto:" + dest, "tipo", "E"));
        else if (tipo.equals("anchor")) x.empty("link", concat(box, "href", "anchor:" + dest, "tipo", ""));
        else if (tipo.equals("snd")) x.empty("snd", concat(box, "src", file));
        else if (tipo.equals("vid")) x.empty("vid", concat(box, "url", file, "online", "" + dest.startsWith("/"), "label", h.get("rotulo")));
        else if (tipo.equals("gal")) {
            x.open("gal", concat(box, "name", h.get("rotulo")));
            String[] pics = dest.split("\\|");
            for (int i = 0; i < pics.length; i++) {
                x.empty("pic", "src", pics[i].startsWith("/") ? base + pics[i] : dir + "/" + pics[i], "caption", "Foto " + (i + 1));
            }
            x.close("gal");
        }
    }

    /** Pagina@xml: each word of the page text as an item, laid out in lines on the page. */
    private String textItemsXml(String texto) {
        Xml x = new Xml().open("texto");
        int left = 100, top = 200;
        for (String word : texto.split("\\s+")) {
            word = word.replaceAll("[.,;:!?]+$", "");
            if (word.isEmpty()) continue;
            int w = 22 * word.length();
            if (left + w > PAGE_W - 100) {
                left = 100;
                top += 60;
            }
            x.text("item", word, "x", "" + left, "y", "" + top, "w", "" + w, "h", "40", "px", "0", "py", "0",
                    "pagew", "" + PAGE_W, "pageh", "" + PAGE_H);
            left += w + 20;
        }
        return x.close("texto").toString();
    }

    /** E2 */
    private String categoriesXml() {
        Xml x = new Xml().open("categories");
        for (Map<String, String> c : categories) {
            String img = base + "/files/categorias/" + c.get("id");
            x.empty("category", "id", c.get("id"), "title", c.get("title"), "image", img + ".jpg", "thumb", img + "_thumb.jpg",
                    "title_en", c.get("title_en"), "title_es", c.get("title_es"));
        }
        return x.close("categories").toString();
    }

    /** E3: the AppMenu tree of a publication, [{"id":..,"nome":..,"filhos":[..]}]. */
    private String menuJson(String cd, String parent) {
        List<String> items = new ArrayList<String>();
        for (Map<String, String> m : rows(menu, "cd", cd, "pai", parent)) {
            items.add("{\"id\":" + m.get("id") + ",\"nome\":\"" + m.get("nome").replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\",\"filhos\":" + menuJson(cd, m.get("id")) + "}");
        }
        return "[" + String.join(",", items) + "]";
    }

    /** E9: the editions the user may read; none for an unknown user or a wrong password. */
    private String permissionsXml(String username, String senha) {
        Xml x = new Xml().open("permissions");
        Map<String, String> u = user(username, senha);
        if (u != null) {
            for (String ed : u.get("edicoes").trim().split("\\s+")) {
                if (!ed.isEmpty()) x.empty("permission", "ed", ed);
            }
        }
        return x.close("permissions").toString();
    }

    /** E12: one list of the register form; param = the parent (country of the states, state of the cities). */
    private String fieldsXml(String tipo, String param) {
        Xml x = new Xml().open("fields");
        for (Map<String, String> f : rows(fields, "tipo", tipo)) {
            if (param == null || param.equals(f.get("pai"))) {
                x.empty("field", "id", f.get("id"), "name", f.get("nome"), "name_en", f.get("nome_en"), "name_es", f.get("nome_es"));
            }
        }
        return x.close("fields").toString();
    }

    // ---- users

    private Map<String, String> user(String username, String senha) {
        for (Map<String, String> u : users) {
            if (u.get("usuario").equals(username) && u.get("senha").equals(senha)) return u;
        }
        return null;
    }

    /** E11: adds the user (the e-mail is the user name), answering "OK-..." or "ERRO:..." as RegisterDialog reads. */
    private synchronized String register(Map<String, String> form) {
        String email = form.get("email"), senha = form.get("senha"), nome = form.get("nome");
        if (email == null || email.isEmpty() || senha == null || senha.isEmpty() || nome == null || nome.isEmpty()) {
            return "ERRO:Informe nome, e-mail e senha.";
        }
        for (Map<String, String> u : users) {
            if (u.get("usuario").equalsIgnoreCase(email)) return "ERRO:Este e-mail já está cadastrado.";
        }
        users.add(record("usuario", email, "senha", senha, "nome", nome, "edicoes", ""));
        registeredUsers.add(Collections.unmodifiableMap(new LinkedHashMap<String, String>(form)));
        return "OK-Cadastro realizado. Entre com seu e-mail e senha.";
    }

    // ---- files: page texts, text items, HTML and zip pages from the data; images, sound, video and theme made here

    private Reply file(String rel) throws IOException {
        String[] part = rel.split("/");
        if (part.length == 3 && part[2].matches("p\\d+\\.(txt|xml|html|zip)")) {
            List<Map<String, String>> pg = rows(pages, "cd", part[0], "ed", part[1], "nr", part[2].replaceAll("\\D", ""));
            if (pg.isEmpty()) return null;
            String texto = pg.get(0).get("texto");
            if (rel.endsWith(".txt")) return new Reply(200, "text/plain; charset=ISO-8859-1", texto.getBytes(LATIN1));
            if (rel.endsWith(".xml")) return xml(textItemsXml(texto));
            Reply page = html(pg.get(0).get("titulo"), "<p>" + texto + "</p>");
            return rel.endsWith(".html") ? page : new Reply(200, "application/zip", zip(Collections.singletonMap("index.html", page.body)));
        }
        if (rel.endsWith(".jpg") || rel.endsWith(".png")) {
            String kind = rel.endsWith(".png") ? "png" : "jpg";
            int w = PAGE_W, h = PAGE_H;
            if (rel.endsWith("_thumb.jpg")) { w = 200; h = 280; }
            else if (rel.endsWith("_normal.jpg")) { w = 500; h = 700; }
            else if (rel.startsWith("banners/")) { w = 728; h = 90; }
            return new Reply(200, "image/" + (kind.equals("png") ? "png" : "jpeg"), image(rel, w, h, kind));
        }
        if (rel.endsWith(".wav")) return new Reply(200, "audio/wav", sound());
        if (rel.endsWith(".mp4")) return new Reply(200, "video/mp4", video());
        return null;
    }

    /** One solid colour, the same for X.jpg, X_normal.jpg and X_thumb.jpg, different from name to name. */
    private byte[] image(String name, int w, int h, String kind) throws IOException {
        String key = name + "@" + w + "x" + h;
        byte[] done = made.get(key);
        if (done != null) return done;
        String stem = name.replaceAll("(_thumb|_normal)?\\.(jpg|png)$", "");
        float hue = (float) ((stem.hashCode() * 0.618033988749895) % 1.0 + 1.0) % 1f;
        BufferedImage img = new BufferedImage(w, h, kind.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(hue, 0.55f, 0.85f));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, kind, out);
        done = out.toByteArray();
        made.put(key, done);
        return done;
    }

    /** Half a second of a 440 Hz tone, 8 kHz 16-bit mono WAV. */
    private byte[] sound() throws IOException {
        byte[] pcm = new byte[8000];
        for (int i = 0; i < 4000; i++) {
            short s = (short) (Math.sin(2 * Math.PI * 440 * i / 8000.0) * 8000);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, 4000), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** A small MP4 file: an ftyp box and a free box (no media track: nothing here can encode video). */
    private static byte[] video() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        box(out, "ftyp", "isom\0\0\0\0isommp41".getBytes(LATIN1));
        box(out, "free", "placeholder video of the backend replacement".getBytes(LATIN1));
        return out.toByteArray();
    }

    private static void box(ByteArrayOutputStream out, String type, byte[] payload) {
        int size = 8 + payload.length;
        out.write(size >>> 24);
        out.write(size >>> 16);
        out.write(size >>> 8);
        out.write(size);
        out.write(type.getBytes(LATIN1), 0, 4);
        out.write(payload, 0, payload.length);
    }

    /** E4: fundo.jpg, fundo-land.jpg, logo.png, publish_default.png at the zip root. */
    private byte[] themeZip() throws IOException {
        Object[][] entries = {{"fundo.jpg", 720, 1280}, {"fundo-land.jpg", 1280, 720}, {"logo.png", 300, 100},
                {"publish_default.png", 200, 280}};
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        for (Object[] e : entries) {
            String name = (String) e[0];
            files.put(name, image("theme/" + name, (Integer) e[1], (Integer) e[2], name.endsWith(".png") ? "png" : "jpg"));
        }
        return zip(files);
    }

    /** A zip holding the files (name and bytes) at its root. */
    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            zip.putNextEntry(new ZipEntry(file.getKey()));
            zip.write(file.getValue());
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    // ---- data helpers

    private Map<String, String> issue(String cd, String ed) {
        List<Map<String, String>> found = rows(issues, "cd", cd, "ed", ed);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The page's id, unique in the catalogue: ed followed by the page number (ed 101, page 2 = 10102). */
    private static String pageId(String ed, String nr) {
        return ed + (nr.length() < 2 ? "0" : "") + nr;
    }

    /** A path of this server (starting with /) on its base; anything else as it is. */
    private String url(String value) {
        return value != null && value.startsWith("/") ? base + value : (value == null ? "" : value);
    }

    private static List<Map<String, String>> rows(List<Map<String, String>> table, String... kv) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> row : table) {
            boolean match = true;
            for (int i = 0; i < kv.length; i += 2) match &= kv[i + 1] != null && kv[i + 1].equals(row.get(kv[i]));
            if (match) found.add(row);
        }
        return found;
    }

    private static Map<String, String> record(String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return Collections.unmodifiableMap(m);
    }

    private static Properties properties(File f) throws IOException {
        Properties p = new Properties();
        InputStreamReader in = new InputStreamReader(new FileInputStream(f), UTF8);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }

    /** Lines with fields separated by ';', a header line first; '#' lines and blank lines are skipped. */
    private static List<Map<String, String>> csv(File f) throws IOException {
        List<Map<String, String>> table = new ArrayList<Map<String, String>>();
        String[] header = null;
        for (String line : Files.readAllLines(f.toPath(), UTF8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] cells = line.split(";", -1);
            if (header == null) {
                header = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (int i = 0; i < header.length; i++) row.put(header[i].trim(), i < cells.length ? cells[i].trim() : "");
            table.add(Collections.unmodifiableMap(row));
        }
        return table;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(decode(k), decode(v));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;    // the app sends some values unencoded
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String[] concat(String[] a, String... b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** Writes XML one element a line; text with markup goes in CDATA so the app's handlers get it in one piece. */
    private static final class Xml {
        private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

        Xml open(String name, String... kv) {
            tag(name, kv);
            sb.append(">\n");
            return this;
        }

        Xml empty(String name, String... kv) {
            tag(name, kv);
            sb.append("/>\n");
            return this;
        }

        Xml text(String name, String text, String... kv) {
            tag(name, kv);
            sb.append('>').append(text.matches(".*[<>&].*") ? "<![CDATA[" + text + "]]>" : text);
            sb.append("</").append(name).append(">\n");
            return this;
        }

        Xml close(String name) {
            sb.append("</").append(name).append(">\n");
            return this;
        }

        private void tag(String name, String[] kv) {
            sb.append('<').append(name);
            for (int i = 0; i < kv.length; i += 2) {
                String v = kv[i + 1] == null ? "" : kv[i + 1];
                sb.append(' ').append(kv[i]).append("=\"").append(v.replace("&", "&amp;").replace("<", "&lt;")
                        .replace(">", "&gt;").replace("\"", "&quot;")).append('"');
            }
        }

        public String toString() {
            return sb.toString();
        }
    }
}
