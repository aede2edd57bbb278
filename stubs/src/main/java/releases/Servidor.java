package releases;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the GitHub releases API, which can't be reached here: an HTTPS server that lists
 * the releases kept in a folder and serves their files. Each subfolder is a release named by its
 * tag, with its files (the assets) and an optional release.properties (name, prerelease, draft);
 * sizes and SHA-256 digests are computed from the files when the list is asked for. Newest tag
 * first, as the API lists them.
 *
 * <pre>java -cp stubs.jar releases.Servidor &lt;pasta&gt; &lt;keystore.p12&gt; &lt;senha&gt; [porta]</pre>
 */
public final class Servidor {
  private final Path pasta;
  private final HttpsServer http;

  public Servidor(final Path pasta, final Path chaves, final String senha, final int porta) throws Exception {
    this.pasta = pasta;
    final KeyStore ks = KeyStore.getInstance("PKCS12");
    try(InputStream in = Files.newInputStream(chaves)) {
      ks.load(in, senha.toCharArray());
    }
    final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, senha.toCharArray());
    final SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    this.http = HttpsServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
    this.http.setHttpsConfigurator(new HttpsConfigurator(ssl));
    this.http.createContext("/", this::atender);
  }

  public Servidor iniciar() {
    this.http.start();
    return this;
  }

  public void parar() {
    this.http.stop(0);
  }

  private void atender(final HttpExchange troca) throws IOException {
    try(troca) {
      final URI uri = troca.getRequestURI();
      final String[] partes = uri.getPath().split("/");
      // /repos/<dono>/<repositório>/releases
      if(partes.length == 5 && "repos".equals(partes[1]) && "releases".equals(partes[4])) {
        final String host = "https://" + troca.getRequestHeaders().getFirst("Host");
        final byte[] corpo = this.lista(host + "/" + partes[2] + "/" + partes[3], porPagina(uri.getQuery())).getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json");
        responder(troca, 200, corpo);
        return;
      }
      // /<dono>/<repositório>/releases/download/<tag>/<arquivo>
      if(partes.length == 7 && "download".equals(partes[4])) {
        final Path arquivo = this.pasta.resolve(partes[5]).resolve(partes[6]).normalize();
        if(arquivo.startsWith(this.pasta) && Files.isRegularFile(arquivo)) {
          troca.sendResponseHeaders(200, Files.size(arquivo));
          try(OutputStream out = troca.getResponseBody()) {
            Files.copy(arquivo, out);
          }
          return;
        }
      }
      responder(troca, 404, "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
    }
  }

  private static void responder(final HttpExchange troca, final int codigo, final byte[] corpo) throws IOException {
    troca.sendResponseHeaders(codigo, corpo.length);
    troca.getResponseBody().write(corpo);
  }

  private static int porPagina(final String consulta) {
    if(consulta != null) {
      for(final String par : consulta.split("&")) {
        if(par.startsWith("per_page=")) {
          return Integer.parseInt(par.substring(9));
        }
      }
    }
    return 30;
  }

  private String lista(final String base, final int limite) throws IOException {
    final List<Path> releases;
    try(Stream<Path> s = Files.list(this.pasta)) {
      releases = s.filter(Files::isDirectory).sorted((a, b) -> b.getFileName().toString().compareTo(a.getFileName().toString())).limit(limite).toList();
    }
    final StringBuilder json = new StringBuilder("[");
    for(final Path r : releases) {
      final String tag = r.getFileName().toString();
      final Properties p = new Properties();
      final Path props = r.resolve("release.properties");
      if(Files.isRegularFile(props)) {
        try(InputStream in = Files.newInputStream(props)) {
          p.load(in);
        }
      }
      json.append(json.length() > 1 ? "," : "").append("{\"tag_name\":").append(texto(tag))
        .append(",\"name\":").append(texto(p.getProperty("name", tag)))
        .append(",\"prerelease\":").append(Boolean.parseBoolean(p.getProperty("prerelease")))
        .append(",\"draft\":").append(Boolean.parseBoolean(p.getProperty("draft")))
        .append(",\"assets\":[");
      final List<Path> arquivos;
      try(Stream<Path> s = Files.list(r)) {
        arquivos = s.filter(f -> !f.getFileName().toString().equals("release.properties")).sorted().toList();
      }
      for(int i = 0; i < arquivos.size(); i++) {
        final Path f = arquivos.get(i);
        final String nome = f.getFileName().toString();
        json.append(i > 0 ? "," : "").append("{\"name\":").append(texto(nome))
          .append(",\"size\":").append(Files.size(f))
          .append(",\"digest\":").append(texto("sha256:" + sha256(f)))
          .append(",\"browser_download_url\":").append(texto(base + "/releases/download/" + tag + "/" + nome))
          .append('}');
      }
      json.append("]}");
    }
    return json.append(']').toString();
  }

  private static String sha256(final Path f) throws IOException {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f)));
    } catch(final java.security.NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }

  private static String texto(final String s) {
    return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }

  public static void main(final String[] args) throws Exception {
    final int porta = args.length > 3 ? Integer.parseInt(args[3]) : 443;
    new Servidor(Path.of(args[0]).toAbsolutePath(), Path.of(args[1]), args[2], porta).iniciar();
    System.out.println("releases de " + args[0] + " em https://127.0.0.1:" + porta);
  }
}
