// Stand-in for the counter server that CompteurTester checks: not part of the checker.
// Listens on ports 21000 to 23000, which share one counter; answers NUMERO? with NUMERO=<n> and closes.
// Run it with: java stubs/CompteurServer.java

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class CompteurServer {

	public static void main(String[] args) throws IOException {
		Selector selector = Selector.open();
		for (int port=21000;port<=23000;port++) {
			ServerSocketChannel serveur = ServerSocketChannel.open();
			serveur.bind(new InetSocketAddress("127.0.0.1",port));
			serveur.configureBlocking(false);
			serveur.register(selector, SelectionKey.OP_ACCEPT);
		}
		System.out.println("Serveur prêt sur les ports 21000 à 23000");
		// One thread serves every client, so taking a number needs no lock.
		int compteur = 1;
		ByteBuffer bufR = ByteBuffer.allocate(2048);
		while (true) {
			selector.select();
			for (SelectionKey key : selector.selectedKeys()) {
				if (key.isAcceptable()) {
					SocketChannel client = ((ServerSocketChannel) key.channel()).accept();
					if (client == null) continue;
					client.configureBlocking(false);
					client.register(selector, SelectionKey.OP_READ, new StringBuilder());
				} else if (key.isReadable()) {
					SocketChannel client = (SocketChannel) key.channel();
					StringBuilder requete = (StringBuilder) key.attachment();
					bufR.clear();
					int lenBufR;
					try {
						lenBufR = client.read(bufR);
					} catch (IOException e) {
						lenBufR = -1;
					}
					if (lenBufR == -1) {
						// The client left before its whole request arrived: it takes no number.
						client.close();
						continue;
					}
					requete.append(new String(bufR.array(),0,lenBufR));
					if (requete.toString().startsWith("NUMERO?")) {
						client.write(ByteBuffer.wrap(("NUMERO="+compteur++).getBytes()));
						client.close();
					}
				}
			}
			selector.selectedKeys().clear();
		}
	}
}
