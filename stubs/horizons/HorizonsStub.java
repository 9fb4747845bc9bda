/*
 * Stand-in for the JPL Horizons telnet service, for HorizonsAccessor on this machine.
 * Not the real service: it listens on 127.0.0.1 (port 6775 unless given) and answers only the
 * command sequence that HorizonsAccessor sends, reading the body id and the beginning date
 * (yyyy-mon-dd hh:mm) and ignoring the rest. For a body in its table it prints a page with the
 * physical data (held in the table) and one state vector at that date: km and km/s,
 * heliocentric, ecliptic J2000, worked out as follows.
 * - Planets and Pluto: mean orbital elements at J2000 with their rates per century (JPL's
 *   approximate positions of the major planets, 1800-2050), through Kepler's equation; the
 *   velocity is that of two-body motion about the Sun on the ellipse of that date.
 * - Moon: a low-precision lunar theory (geocentric ecliptic longitude, latitude and distance,
 *   as in the Astronomical Almanac), its velocity by a central difference over ten minutes.
 * - Earth: the Earth-Moon barycentre less the Moon's share by their masses.
 * - Sun: the origin.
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
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Locale;

public class HorizonsStub {

	static final double AU = 149597870.7; // km
	static final double EARTH_RADIUS = 6378.14; // km, the lunar theory's unit of distance
	static final double DAYS_PER_CENTURY = 36525;
	static final double GM_SUN = 1.32712440018e11; // km^3/s^2

	/** id, name, mass factor, mass, mean radius (km). */
	static final String[][] BODIES = {
			{ "10", "Sun", "x10^30", "1.98847", "695700" },
			{ "199", "Mercury", "x10^23", "3.302", "2440" },
			{ "299", "Venus", "x10^23", "48.685", "6051.8" },
			{ "399", "Earth", "x10^24", "5.97219", "6371.01" },
			{ "301", "Moon", "x10^22", "7.349", "1737.4" },
			{ "499", "Mars", "x10^23", "6.4171", "3389.92" },
			{ "599", "Jupiter", "x10^24", "1898.13", "69911" },
			{ "699", "Saturn", "x10^26", "5.6834", "58232" },
			{ "799", "Uranus", "x10^24", "86.813", "25362" },
			{ "899", "Neptune", "x10^24", "102.409", "24624" },
			{ "999", "Pluto", "x10^22", "1.307", "1188.3" },
	};

	/**
	 * id, then a (au), e, i, mean longitude, longitude of perihelion, longitude of the node (deg)
	 * at J2000, then the same six rates per Julian century. 3 is the Earth-Moon barycentre.
	 */
	static final double[][] ELEMENTS = {
			{ 199, 0.38709927, 0.20563593, 7.00497902, 252.25032350, 77.45779628, 48.33076593,
				0.00000037, 0.00001906, -0.00594749, 149472.67411175, 0.16047689, -0.12534081 },
			{ 299, 0.72333566, 0.00677672, 3.39467605, 181.97909950, 131.60246718, 76.67984255,
				0.00000390, -0.00004107, -0.00078890, 58517.81538729, 0.00268329, -0.27769418 },
			{ 3, 1.00000261, 0.01671123, -0.00001531, 100.46457166, 102.93768193, 0.0,
				0.00000562, -0.00004392, -0.01294668, 35999.37244981, 0.32327364, 0.0 },
			{ 499, 1.52371034, 0.09339410, 1.84969142, -4.55343205, -23.94362959, 49.55953891,
				0.00001847, 0.00007882, -0.00813131, 19140.30268499, 0.44441088, -0.29257343 },
			{ 599, 5.20288700, 0.04838624, 1.30439695, 34.39644051, 14.72847983, 100.47390909,
				-0.00011607, -0.00013253, -0.00183714, 3034.74612775, 0.21252668, 0.20469106 },
			{ 699, 9.53667594, 0.05386179, 2.48599187, 49.95424423, 92.59887831, 113.66242448,
				-0.00125060, -0.00050991, 0.00193609, 1222.49362201, -0.41897216, -0.28867794 },
			{ 799, 19.18916464, 0.04725744, 0.77263783, 313.23810451, 170.95427630, 74.01692503,
				-0.00196176, -0.00004397, -0.00242939, 428.48202785, 0.40805281, 0.04240589 },
			{ 899, 30.06992276, 0.00859048, 1.77004347, -55.12002969, 44.96476227, 131.78422574,
				0.00026291, 0.00005105, 0.00035372, 218.45945325, -0.32241464, -0.00508664 },
			{ 999, 39.48211675, 0.24882730, 17.14001206, 238.92903833, 224.06891629, 110.30393684,
				-0.00031596, 0.00005170, 0.00004818, 145.20780515, -0.04062942, -0.01183482 },
	};

	static final DateTimeFormatter REQUEST_DATE = new DateTimeFormatterBuilder().parseCaseInsensitive()
			.appendPattern("yyyy-MMM-dd HH:mm").toFormatter(Locale.ENGLISH);
	static final DateTimeFormatter PAGE_DATE = DateTimeFormatter.ofPattern("yyyy-MMM-dd HH:mm:ss", Locale.ENGLISH);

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
	 * The first request is 15 lines with the id first and the beginning date sixth, each later
	 * one 10 lines: "n", the id, and the date seventh. The page goes out once the date has come.
	 */
	static void serve(Socket client) {
		try (Socket socket = client) {
			InputStream in = socket.getInputStream();
			PrintStream out = new PrintStream(socket.getOutputStream(), true, "US-ASCII");
			boolean first = true;
			int pos = 0;
			String id = null;
			String line;
			while ((line = readLine(in)) != null) {
				if (pos == (first ? 0 : 1))
					id = line.trim();
				else if (pos == (first ? 5 : 6))
					out.print(page(id, line.trim()));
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

	static String page(String id, String date) {
		for (String[] body : BODIES) {
			if (body[0].equals(id)) {
				LocalDateTime time = LocalDateTime.parse(date, REQUEST_DATE);
				double jd = time.toEpochSecond(ZoneOffset.UTC) / 86400.0 + 2440587.5;
				double[] state = state(Integer.parseInt(id), jd);
				StringBuilder vector = new StringBuilder();
				for (double value : state)
					vector.append(String.format(Locale.ROOT, "%.15E, ", value));
				String stars = "*******************************************************************************";
				return stars + "\n"
						+ " " + body[1] + " (" + body[0] + ")\n"
						+ " PHYSICAL PROPERTIES:\n"
						+ " Vol. Mean Radius (km) = " + body[4] + "\n"
						+ " Mass " + body[2] + " (kg) = " + body[3] + "\n"
						+ stars + "\n"
						+ "$$SOE\n"
						+ String.format(Locale.ROOT, "%.9f", jd) + ", A.D. " + PAGE_DATE.format(time) + ".0000, "
						+ vector.toString().trim() + "\n"
						+ "$$EOE\n"
						+ stars + "\n";
			}
		}
		return "no such object: " + id + "\n";
	}

	/** Heliocentric ecliptic J2000 position (km) and velocity (km/s) of a body at a Julian date. */
	static double[] state(int id, double jd) {
		switch (id) {
		case 10:
			return new double[6];
		case 301:
		case 399:
			double[] bary = planet(3, jd);
			double[] moon = moon(jd);
			double share = id == 301 ? 1 - moonShare() : -moonShare();
			for (int k = 0; k < 6; k++)
				bary[k] += share * moon[k];
			return bary;
		default:
			return planet(id, jd);
		}
	}

	/** The Moon's part of the Earth-Moon mass. */
	static double moonShare() {
		double earth = 5.97219e24, moon = 7.349e22;
		return moon / (earth + moon);
	}

	/** Position and velocity from the mean elements, solving Kepler's equation. */
	static double[] planet(int id, double jd) {
		double[] el = null;
		for (double[] row : ELEMENTS)
			if (row[0] == id)
				el = row;
		double t = (jd - 2451545.0) / DAYS_PER_CENTURY;
		double a = (el[1] + el[7] * t) * AU;
		double e = el[2] + el[8] * t;
		double i = Math.toRadians(el[3] + el[9] * t);
		double meanLongitude = el[4] + el[10] * t;
		double perihelion = el[5] + el[11] * t;
		double node = Math.toRadians(el[6] + el[12] * t);
		double peri = Math.toRadians(perihelion) - node;
		double m = Math.toRadians(meanLongitude - perihelion);
		m = Math.IEEEremainder(m, 2 * Math.PI);
		double ecc = m + e * Math.sin(m);
		for (int k = 0; k < 50; k++) {
			double step = (ecc - e * Math.sin(ecc) - m) / (1 - e * Math.cos(ecc));
			ecc -= step;
			if (Math.abs(step) < 1e-15)
				break;
		}
		double n = Math.sqrt(GM_SUN / (a * a * a)); // mean motion, rad/s
		double eDot = n / (1 - e * Math.cos(ecc));
		double b = a * Math.sqrt(1 - e * e);
		double x = a * (Math.cos(ecc) - e), y = b * Math.sin(ecc);
		double vx = -a * Math.sin(ecc) * eDot, vy = b * Math.cos(ecc) * eDot;
		double[] pos = rotate(x, y, peri, i, node);
		double[] vel = rotate(vx, vy, peri, i, node);
		return new double[] { pos[0], pos[1], pos[2], vel[0], vel[1], vel[2] };
	}

	/** From the orbit's plane (x towards perihelion) into the ecliptic. */
	static double[] rotate(double x, double y, double peri, double i, double node) {
		double cw = Math.cos(peri), sw = Math.sin(peri);
		double co = Math.cos(node), so = Math.sin(node);
		double ci = Math.cos(i), si = Math.sin(i);
		return new double[] {
				(cw * co - sw * so * ci) * x + (-sw * co - cw * so * ci) * y,
				(cw * so + sw * co * ci) * x + (-sw * so + cw * co * ci) * y,
				sw * si * x + cw * si * y };
	}

	/** The Moon's geocentric position (km) and velocity (km/s), from a central difference. */
	static double[] moon(double jd) {
		double step = 600; // s
		double[] pos = moonPosition(jd);
		double[] before = moonPosition(jd - step / 86400);
		double[] after = moonPosition(jd + step / 86400);
		double[] state = new double[6];
		for (int k = 0; k < 3; k++) {
			state[k] = pos[k];
			state[k + 3] = (after[k] - before[k]) / (2 * step);
		}
		return state;
	}

	/** Low-precision lunar longitude, latitude and parallax, accurate to some tenths of a degree. */
	static double[] moonPosition(double jd) {
		double t = (jd - 2451545.0) / DAYS_PER_CENTURY;
		double longitude = 218.32 + 481267.881 * t
				+ 6.29 * sin(135.0 + 477198.87 * t) - 1.27 * sin(259.3 - 413335.36 * t)
				+ 0.66 * sin(235.7 + 890534.22 * t) + 0.21 * sin(269.9 + 954397.74 * t)
				- 0.19 * sin(357.5 + 35999.05 * t) - 0.11 * sin(186.5 + 966404.03 * t);
		double latitude = 5.13 * sin(93.3 + 483202.02 * t) + 0.28 * sin(228.2 + 960400.89 * t)
				- 0.28 * sin(318.3 + 6003.15 * t) - 0.17 * sin(217.6 - 407332.21 * t);
		double parallax = 0.9508 + 0.0518 * cos(135.0 + 477198.87 * t) + 0.0095 * cos(259.3 - 413335.36 * t)
				+ 0.0078 * cos(235.7 + 890534.22 * t) + 0.0028 * cos(269.9 + 954397.74 * t);
		double r = EARTH_RADIUS / sin(parallax);
		return new double[] {
				r * cos(latitude) * cos(longitude),
				r * cos(latitude) * sin(longitude),
				r * sin(latitude) };
	}

	static double sin(double degrees) {
		return Math.sin(Math.toRadians(degrees));
	}

	static double cos(double degrees) {
		return Math.cos(Math.toRadians(degrees));
	}
}
