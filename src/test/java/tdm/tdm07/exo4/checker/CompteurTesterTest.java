/*
 * Tests the counter checker two ways: end to end, by starting the stub server with the running
 * JVM's java launcher, waiting for its ready line and capturing CompteurTester.main's output,
 * which must report success for tests 1 to 3; then against a local ServerSocket answering a
 * non-number, checking that the client thread still closes its socket.
 */
package tdm.tdm07.exo4.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.Test;

public class CompteurTesterTest {

	@Test
	public void lesTroisTestsPassentContreLeServeur() throws Exception {
		String java = Paths.get(System.getProperty("java.home"),"bin","java").toString();
		Process serveur = new ProcessBuilder(java,"stubs/CompteurServer.java")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		PrintStream out = System.out;
		ByteArrayOutputStream sortie = new ByteArrayOutputStream();
		try {
			// The server prints its line once every port is bound.
			BufferedReader lignes = new BufferedReader(new InputStreamReader(serveur.getInputStream(),StandardCharsets.UTF_8));
			assertTrue("le serveur n'a pas démarré", lignes.readLine() != null);
			// Output is captured only after the server is ready; the finally block restores it
			// even if the checker throws.
			System.setOut(new PrintStream(sortie,true,StandardCharsets.UTF_8));
			CompteurTester.main(new String[0]);
		} finally {
			System.setOut(out);
			serveur.destroy();
		}
		String texte = sortie.toString(StandardCharsets.UTF_8);
		System.out.print(texte);
		for (int i=1;i<=3;i++) {
			assertTrue(texte, texte.contains("Pas d'erreur sur le test "+i));
		}
	}

	@Test
	public void leClientFermeSaSocketQuandLaReponseNEstPasUnNombre() throws Exception {
		// Port 0 lets the system pick a free port.
		try (ServerSocket serveur = new ServerSocket(0)) {
			CompteurTester client = new CompteurTester(serveur.getLocalPort());
			client.start();
			try (Socket socket = serveur.accept()) {
				// Seven bytes is the length of the NUMERO? request.
				socket.getInputStream().readNBytes(7);
				socket.getOutputStream().write("ERREUR".getBytes());
				socket.shutdownOutput();
				// If the client never closes, read fails after five seconds instead of hanging.
				socket.setSoTimeout(5000);
				// The client must close its side even though parseInt fails.
				assertEquals(-1, socket.getInputStream().read());
			}
			client.join();
		}
	}
}
