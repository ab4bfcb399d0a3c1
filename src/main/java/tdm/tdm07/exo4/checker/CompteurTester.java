/*
 * Checks a counter service on local TCP ports 21000 to 23000: each client sends "NUMERO?" and
 * expects a reply "NUMERO=<n>" whose number is one more than the previous completed request's,
 * whatever port it used. main runs three checks in order: sequential requests, including one split
 * into two writes; 2001 concurrent threads, one per port, each storing its number in an instance
 * field; and two interleaved split requests. Each check uses the first number it receives as an
 * offset, so the counter's starting value does not matter, and verdicts are only printed.
 */
package tdm.tdm07.exo4.checker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CompteurTester extends Thread {
	private int port;
	/**
	 * Number received by this client thread; it stays 0 if execute fails, because run only prints
	 * the IOException.
	 */
	private int montant;
	
	public static void main(String[] args) throws Exception {
		
		test1();
		test2();
		test3();


	}
	
	// Teste qu'on peut découper la requête en plusieurs paquets
	
	private static void test1() throws IOException, InterruptedException {
	
		System.out.println("Début du test 1");
		boolean error=false;
		// Later calls, across three ports, must see offset plus one, two, three and four, for
		// example 7, then 8, 9, 10 and 11.
		int offset = sendAndReceive(21000,false);
		int r1 = sendAndReceive(21000,false);
		if (offset+1!=r1) error = true;
		r1 = sendAndReceive(21000,false);
		if (offset+2!=r1) error = true;
		r1 = sendAndReceive(21001,false);
		if (offset+3!=r1) error = true;
		
		r1 = sendAndReceive(21002,true);
		if (offset+4!=r1) error = true;
		
		
		if (!error) {
			System.out.println("Pas d'erreur sur le test 1 ");
		} else {
			System.out.println("Une erreur a été détectée sur le test 1 ");
		}
	}
	
	/**
	 * Writes the request either in one write or as "NUM" and "ERO?" two seconds apart, so the
	 * server has to reassemble it. It then reads until the server closes the connection and parses
	 * what follows the "NUMERO=" prefix; any extra text such as a trailing newline makes parseInt
	 * throw.
	 */
	private static int sendAndReceive(int port, boolean multiPacket) throws IOException, InterruptedException {
		
		Socket socket = new Socket();
		int montant;
		try {
			InetSocketAddress adrDest = new InetSocketAddress("127.0.0.1",port);
			socket.connect(adrDest);
		
		
			OutputStream os = socket.getOutputStream();
			if (!multiPacket) {
				byte[] bufE =  "NUMERO?".getBytes();
				os.write(bufE);
			} else {
				os.write("NUM".getBytes());
				Thread.sleep(2000);
				os.write("ERO?".getBytes());
			}
			byte [] bufR = new byte [2048];
			InputStream is = socket.getInputStream();
			String reponse = "";
			int lenBufR=0;
			// lenBufR starts at 0, so the first pass appends nothing, and the loop only ends on
			// end of stream.
			while (lenBufR!=-1) {
				reponse += new String(bufR,0,lenBufR);
				lenBufR=is.read(bufR);	
			}
			String mont = reponse.replaceAll("NUMERO=", "");
			montant = Integer.parseInt(mont);
		} finally {
			socket.close();
		}

		return montant;
	}
	
	
	
	private static void test2() throws InterruptedException  {
		System.out.println("Début du test 2");
		List<CompteurTester> clients = new ArrayList<>();
		for (int i=21000;i<=23000; i++) {
			CompteurTester clientTCP = new CompteurTester(i);
			clientTCP.start();
			clients.add(clientTCP);
		}
		for (CompteurTester clientTCP: clients) {
			clientTCP.join();
		}
		// Sorting by number makes the order in which threads finish irrelevant: with offset o, the
		// client at sorted index i must hold o+i.
		clients.sort(Comparator.comparing(e->e.montant));
		boolean error=false;
		int offset = clients.get(0).montant;
		for (int i=1;i<clients.size();i++) {
			CompteurTester clientTCP = clients.get(i);
			if (clientTCP.montant != i+offset) error = true;
		}
		if (!error) {
			System.out.println("Pas d'erreur sur le test 2 ");
		} else {
			System.out.println("Une erreur de synchronisation a été détectée sur le test 2 ");
		}
	}

	public CompteurTester(int port) {
		this.port=port;
	}
	
	@Override
	public void run() {
		try {
			execute();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does the same exchange as the single-write case of sendAndReceive, but stores the result in
	 * the field so that test2 can read it after join.
	 */
	private void execute() throws IOException  {
		
		Socket socket = new Socket();
		try {
			InetSocketAddress adrDest = new InetSocketAddress("127.0.0.1",port);
			socket.connect(adrDest);
			byte [] bufE =  "NUMERO?".getBytes();
			OutputStream os = socket.getOutputStream();
			os.write(bufE);
			byte [] bufR = new byte [2048];
			InputStream is = socket.getInputStream();
			String reponse = "";
			int lenBufR=0;
			while (lenBufR!=-1) {
				reponse += new String(bufR,0,lenBufR);
				lenBufR=is.read(bufR);	
			}
			String mont = reponse.replaceAll("NUMERO=", "");
			montant = Integer.parseInt(mont);
		} finally {
			socket.close();
		}
	}
	
	// Teste que des requêtes découpées de clients entrelacés sont numérotées dans l'ordre où elles se terminent
	
	private static void test3() throws IOException, InterruptedException {
	
		System.out.println("Début du test 3");
		boolean error=false;
		int offset = sendAndReceive(21005,false);
		// s1 starts one second before s2 but finishes about two seconds after it, so numbering
		// must follow completion order: s2 gets offset+1 and s1 gets offset+2.
		Socket s1 = sendPart1(21010);
		Thread.sleep(1000);
		Socket s2 = sendPart1(21011);
		int num2 = sendPart2AndReceive(s2);
		if (offset+1!=num2) error = true;
		
		Thread.sleep(2000);
		int num1 = sendPart2AndReceive(s1);
		if (offset+2!=num1) error = true;
		if (!error) {
			System.out.println("Pas d'erreur sur le test 3 ");
		} else {
			System.out.println("Une erreur a été détectée sur le test 3 ");
		}
	}
	
	/**
	 * Leaves the socket open after sending only "NU"; the caller owns it until sendPart2AndReceive
	 * sends the rest and closes it.
	 */
	private static Socket sendPart1(int port) throws IOException, InterruptedException {
		Socket socket = new Socket();
		InetSocketAddress adrDest = new InetSocketAddress("127.0.0.1",port);
		socket.connect(adrDest);
		OutputStream os = socket.getOutputStream();
		byte[] bufE =  "NU".getBytes();
		os.write(bufE);
		return socket;
	}
	
	private static int sendPart2AndReceive(Socket socket ) throws IOException, InterruptedException {
		
		int montant;
		try {
			OutputStream os = socket.getOutputStream();
			os.write("MERO?".getBytes());
			byte [] bufR = new byte [2048];
			InputStream is = socket.getInputStream();
			String reponse = "";
			int lenBufR=0;
			while (lenBufR!=-1) {
				reponse += new String(bufR,0,lenBufR);
				lenBufR=is.read(bufR);	
			}
			String mont = reponse.replaceAll("NUMERO=", "");
			montant = Integer.parseInt(mont);
		} finally {
			socket.close();
		}

		return montant;
	}
}
