/*
 * Stand-in for the JPL Horizons telnet service, for HorizonsAccessor on this machine.
 * Not the real service: it listens on 127.0.0.1 (port 6775 unless given) and answers only the
 * command sequence that HorizonsAccessor sends, ignoring every command but the body id. For a
 * body in its table it prints a page with the physical data and one state vector at
 * 2016-Feb-01 00:00 TDB (JD 2457419.5): km and km/s, heliocentric, ecliptic J2000, worked out
 * from published mean orbital elements (planets) and a low-precision lunar theory (the Moon).
 *
 * Run: java stubs/horizons/HorizonsStub.java [port]
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class HorizonsStub {

	/** id, name, mass factor, mass, mean radius (km), then X, Y, Z, VX, VY, VZ. */
	static final String[][] BODIES = {
			{ "10", "Sun", "x10^30", "1.98847", "695700",
				"0.000000000000000E+00, 0.000000000000000E+00, 0.000000000000000E+00, 0.000000000000000E+00, 0.000000000000000E+00, 0.000000000000000E+00" },
			{ "199", "Mercury", "x10^23", "3.302", "2440",
				"-5.900380401781130E+07, -1.607999599304499E+07, 4.099340117765121E+06, 2.700934295309708E+00, -4.490075673398139E+01, -3.916660595129307E+00" },
			{ "299", "Venus", "x10^23", "48.685", "6051.8",
				"-6.293388729196223E+07, -8.818745766004835E+07, 2.422736463100014E+06, 2.826214641575374E+01, -2.050552415658064E+01, -1.912139471272423E+00" },
			{ "399", "Earth", "x10^24", "5.97219", "6371.01",
				"-9.731959166033317E+07, 1.106912248100862E+08, -4.380097660217418E+03, -2.286385763851339E+01, -1.977310663125374E+01, 2.938758140079177E-05" },
			{ "301", "Moon", "x10^22", "7.349", "1737.4",
				"-9.762933572740790E+07, 1.104348555539760E+08, 2.261373882934642E+04, -2.222481212101842E+01, -2.049884111000467E+01, 5.659066593184687E-02" },
			{ "499", "Mars", "x10^23", "6.4171", "3389.92",
				"-2.430594844084835E+08, -3.375354924709310E+07, 5.258417250832787E+06, 4.236596766583346E+00, -2.193017244090636E+01, -5.635111360714762E-01" },
			{ "599", "Jupiter", "x10^24", "1898.13", "69911",
				"-7.839483009094912E+08, 2.056910797301864E+08, 1.669332558871960E+07, -3.477729402551497E+00, -1.203917381715857E+01, 1.278033177821069E-01" },
			{ "699", "Saturn", "x10^26", "5.6834", "58232",
				"-5.324977018560884E+08, -1.397662448448079E+09, 4.549749557079419E+07, 8.500188588268227E+00, -3.468347917966269E+00, -2.779108229808993E-01" },
			{ "799", "Uranus", "x10^24", "86.813", "25362",
				"2.816890691454964E+09, 9.970682614653162E+08, -3.280345713538091E+07, -2.322207231764440E+00, 6.102676280601709E+00, 5.276015403473543E-02" },
			{ "899", "Neptune", "x10^24", "102.409", "24624",
				"4.187167836281276E+09, -1.598217797774114E+09, -6.357930522440618E+07, 1.902404152408794E+00, 5.109808376955765E+00, -1.490667530818394E-01" },
			{ "999", "Pluto", "x10^22", "1.307", "1188.3",
				"1.291206699095003E+09, -4.768140253323681E+09, 1.367479663357731E+08, 5.356996561504072E+00, 3.019672234853109E-01, -1.581900321430078E+00" },
	};

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6775;
		try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
			System.out.println("Horizons stand-in listening on 127.0.0.1:" + port);
			while (true) {
				Socket client = server.accept();
				new Thread(() -> serve(client)).start();
			}
		}
	}

	/**
	 * The first request is 15 lines with the id first, each later one 10 lines: "n", then the id.
	 */
	static void serve(Socket client) {
		try (Socket socket = client) {
			InputStream in = socket.getInputStream();
			PrintStream out = new PrintStream(socket.getOutputStream(), true, "US-ASCII");
			boolean first = true;
			int pos = 0;
			String line;
			while ((line = readLine(in)) != null) {
				if (pos == (first ? 0 : 1))
					out.print(page(line.trim()));
				pos++;
				if (pos == (first ? 15 : 10)) {
					pos = 0;
					first = false;
				}
			}
		} catch (IOException e) {
			System.err.println("connection ended: " + e.getMessage());
		}
	}

	/** Reads a line, leaving out telnet commands (IAC and the two bytes after it) and CRs. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == 255) {
				in.read();
				in.read();
			} else if (b == '\n') {
				return line.toString("US-ASCII");
			} else if (b != '\r' && b != 0) {
				line.write(b);
			}
		}
		return line.size() > 0 ? line.toString("US-ASCII") : null;
	}

	static String page(String id) {
		for (String[] body : BODIES) {
			if (body[0].equals(id)) {
				String stars = "*******************************************************************************";
				return stars + "\n"
						+ " " + body[1] + " (" + body[0] + ")\n"
						+ " PHYSICAL PROPERTIES:\n"
						+ " Vol. Mean Radius (km) = " + body[4] + "\n"
						+ " Mass " + body[2] + " (kg) = " + body[3] + "\n"
						+ stars + "\n"
						+ "$$SOE\n"
						+ "2457419.500000000, A.D. 2016-Feb-01 00:00:00.0000, " + body[5] + ",\n"
						+ "$$EOE\n"
						+ stars + "\n";
			}
		}
		return "no such object: " + id + "\n";
	}
}
