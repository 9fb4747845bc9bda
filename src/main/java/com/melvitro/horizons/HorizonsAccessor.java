/*
 * Telnet client that fetches state vectors and physical data for numbered bodies from the JPL
 * Horizons service. The constructor connects and waits five seconds before any request is sent.
 * getData() types a scripted sequence of menu answers, one line at a time with short pauses. It
 * then hands the shared input Scanner to HorizonsParser.getFullEntry to read the reply.
 * isFirstRequest switches between the full first dialogue and the shorter follow-up dialogue, so
 * requests on one connection must go in order. main() runs a batch over an id list and writes one
 * CSV row per body.
 */
package com.melvitro.horizons;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Scanner;

import org.apache.commons.net.telnet.TelnetClient;

public class HorizonsAccessor {
	
	public static final String DEFAULT_IP = "horizons.jpl.nasa.gov";
	public static final int DEFAULT_PORT = 6775;
	
	private boolean isFirstRequest = true;
	
	private TelnetClient tc = new TelnetClient();
	private Scanner scan;
	
	public HorizonsAccessor(String ip, int port) {
		try {
			tc.connect(ip,port);
			scan = new Scanner(tc.getInputStream());
			
			System.out.println("waiting for telnet connection...");
			// The fixed wait lets the server's greeting arrive before commands are sent. An
			// interrupt is only printed, and construction still completes.
			Thread.sleep(5000);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
	
	public HorizonsAccessor() {
		this(DEFAULT_IP, DEFAULT_PORT);
	}
	
	/**
	 * Returns the parsed entry, "vector line,mass,radius", or null if the reply ends before a
	 * "$$SOE" marker.
	 */
	public String getData(int id) {
		System.out.print("sending commands for " + id);
		String[] commands = getCommands(id);
		OutputStream outstr = tc.getOutputStream();
		
		for(int i=0; i<commands.length; i++) {
			try {
				System.out.print(".");
				// Each answer is sent as its own newline-terminated line, encoded with the
				// platform default charset, and flushed at once.
				outstr.write((commands[i] + "\n").getBytes());
				outstr.flush();
				Thread.sleep(100);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		System.out.print("parsing entry...");
		// The same Scanner is reused across calls, so any text left unread after one entry is seen
		// at the start of the next parse.
		String entry = HorizonsParser.getFullEntry(scan);
		System.out.println("done parsing");
		return entry;
	}
	
	private String[] getCommands(int id) {
		String[] commands;
		if(isFirstRequest) {
			commands = new String[] {
				String.valueOf(id),       //enter object id
				"e",                      //get initial conditions
				"v",                      //state vectors
				"@sun",                   //sun centric
				"eclip",                  //ecliptic frame of reference
				"2016-feb-01 00:00",      //beginning date
				"2016-feb-02 00:00",      //ending date
				"1d",                     //interval
				"n",                      //no center table
				"J2000",                  //reference ecliptic/frame indicator
				"1",                      //CSV format
				"1",                      //object page
				"y",                      //vectors columns accepted
				"n",                      //current file to overwrite
				"2"                       //plain text output stream
			};
			// Later calls start from the prompt left by the previous request, so they send the
			// shorter sequence that opens a new request.
			isFirstRequest = false;
		} else {
			commands = new String[] {
					"n",                  //enter a new ephemeris request
					String.valueOf(id),   //enter object id
					"e",                  //get initial conditions
					"v",                  //state vectors
					"y",                  //change center
					"eclip",              //ecliptic frame of reference
					"2016-feb-01 00:00",  //beginning date
					"2016-feb-02 00:00",  //ending date
					"1d",                 //interval
					"y"                   //accept default output
			};
		}
		return commands;
	}
	
	/**
	 * Closes the connection; an I/O error is only reported, not thrown.
	 */
	public void disconnect() {
		try {
			tc.disconnect();
		} catch (IOException e) {
			System.err.println("Exception while closing telnet:" + e.getMessage());
		}
	}
	
	public static void main(String[] args) {
		// Host and port may be overridden by the first two program arguments.
		String ip = args.length > 0 ? args[0] : DEFAULT_IP;
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		HorizonsAccessor client = new HorizonsAccessor(ip, port);
		try {
			PrintStream out = new PrintStream(new FileOutputStream("res/majorBodies3.csv"));
			Scanner scan = new Scanner(new File("res/loading/ids2.csv"));
			while(scan.hasNextLine()) {
				// Each input row is "id,name"; extra columns are ignored.
				String[] values = scan.nextLine().split(",");
				int id = Integer.parseInt(values[0]);
				String name = values[1];
				String data = client.getData(id);
				// Output row: id, name, then the Horizons vector line followed by mass and radius.
				out.println(id + "," + name + "," + data);
			}
			scan.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// Runs even when a file was not found, so the connection is always closed.
		client.disconnect();
	}
}
