/*
 * Checks how ephemeris data is parsed and fetched: HorizonsParser on a canned reply page, on
 * number strings and on a raw CSV file, HorizonsAccessor against a local socket server that plays
 * the remote side, TelnetReader on an in-memory stream, and SolarSystem on the data files shipped
 * as resources. The canned reply comes from page. It wraps one entry line between the $$SOE and
 * $$EOE markers, after a header that carries a name, a mass and a mean radius.
 */
package com.melvitro.horizons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melvitro.physics.SolarSystem;
import com.melvitro.physics.Time;
import com.melvitro.physics.Vector;
import com.melvitro.physics.simobject.Body;
import com.melvitro.physics.simobject.SimObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

public class HorizonsTest {

	/**
	 * One state line: Julian date, calendar text, then position and velocity. The tests expect
	 * these in km and km/s and read them back in m and m/s, so -9.7E+07 becomes -9.7e10.
	 */
	private static final String ENTRY = "2457419.500000000, A.D. 2016-Feb-01 00:00:00.0000,"
			+ " -9.7E+07, 1.1E+08, -4.3E+03, -2.2E+01, -1.9E+01, 2.9E-05,";

	private static String page(String name) {
		return "*******************************************************************************\n"
				+ " Revised: July 31, 2013             " + name + "\n"
				+ " PHYSICAL DATA (updated 2018-Aug-15):\n"
				+ "  Vol. Mean Radius (km) = 6371.01+-0.02   Mass x10^24 (kg)= 5.97219+-0.0006\n"
				+ "  Mean density, g/cm^3  = 5.51           Equ. radius, km   = 6378.137\n"
				+ "*******************************************************************************\n"
				+ "$$SOE\n" + ENTRY + "\n$$EOE\n";
	}

	@Test
	public void getFullEntryReadsMassRadiusAndState() {
		// The leading header line is skipped. The mass 5.97219 with its x10^24 factor is appended
		// as 5.97219E24, and the mean radius as 6371.01 without its +-0.02.
		String entry = HorizonsParser.getFullEntry(new Scanner("header\n" + page("Earth")));
		assertEquals(ENTRY + ",5.97219E24,6371.01", entry);
		// getEntry returns only the line between the markers.
		String soe = HorizonsParser.getEntry(new Scanner(page("Earth")));
		assertEquals(ENTRY, soe);

		double[] values = HorizonsParser.getValues(soe);
		assertEquals(Time.jdToTAI(2457419.5), HorizonsParser.getEpochFromValues(values), 0);
		Vector pos = HorizonsParser.getPosFromValues(values);
		Vector vel = HorizonsParser.getVelFromValues(values);
		// Each tolerance scales with its value: 1 m on a position near 1e11 m.
		assertEquals(-9.7e10, pos.x, 1);
		assertEquals(-4.3e6, pos.z, 1e-6);
		assertEquals(-2.2e4, vel.x, 1e-9);
		assertEquals(2.9e-2, vel.z, 1e-12);
	}

	@Test
	public void parseNumberTakesItsFactor() {
		// The number is multiplied by the power of ten in parentheses, giving 1.5 × 10^-3; text
		// with no number gives NaN.
		assertEquals(1.5e-3, HorizonsParser.parseNumber(" GM = 1.5 (10^-3) km^3/s^2"), 1e-15);
		assertTrue(Double.isNaN(HorizonsParser.parseNumber(" n.a.")));
	}

	@Test
	public void rawToStandardConvertsUnits() throws Exception {
		File in = File.createTempFile("raw", ".csv");
		File out = File.createTempFile("standard", ".csv");
		// A raw row is id, name, the entry, mass and radius.
		Files.write(in.toPath(), ("399,Earth," + ENTRY + ",5.97219E24,6371.01\n").getBytes());
		HorizonsParser.rawToStandard(in.getPath(), out.getPath());
		String[] tokens = Files.readAllLines(out.toPath()).get(0).split(",");
		// In the standard row, token 2 is the epoch in TAI seconds, 5 the y position in metres and
		// 9 the z velocity in m/s. Token 11 is the mass as written and 12 the radius converted
		// from km to m.
		assertEquals(13, tokens.length);
		assertEquals("Earth", tokens[1]);
		assertEquals(Time.jdToTAI(2457419.5), Double.parseDouble(tokens[2]), 0);
		assertEquals(1.1e11, Double.parseDouble(tokens[5]), 1);
		assertEquals(2.9e-2, Double.parseDouble(tokens[9]), 1e-12);
		assertEquals("5.97219E24", tokens[11]);
		assertEquals(6.37101e6, Double.parseDouble(tokens[12]), 1e-6);
		in.delete();
		out.delete();
	}

	@Test(timeout = 60000)
	public void getDataSendsTheRequestsAndParsesTheAnswers() throws Exception {
		final List<List<String>> requests = new ArrayList<>();
		// Port 0 takes any free port on the loopback address; the server thread accepts one
		// connection and answers two requests on it.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintStream out = new PrintStream(socket.getOutputStream(), true);
				// The first request is read as 15 lines and the second as 10. Each gets a page
				// named by its body line: the first line of the first request and the second line
				// of the second.
				for (int length : new int[] { 15, 10 }) {
					List<String> request = new ArrayList<>();
					for (int k = 0; k < length; k++)
						request.add(in.readLine().trim());
					requests.add(request);
					out.print(page(request.get(length == 15 ? 0 : 1)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.start();

		HorizonsAccessor accessor = new HorizonsAccessor("127.0.0.1", server.getLocalPort());
		// Both calls share one connection; the reply pages differ only in name, so both give the
		// same entry.
		assertEquals(ENTRY + ",5.97219E24,6371.01", accessor.getData(399));
		assertEquals(ENTRY + ",5.97219E24,6371.01", accessor.getData(301));
		accessor.disconnect();
		thread.join();
		server.close();

		// The first request opens with the body id followed by e, v, @sun and eclip; the second
		// starts with n before the id.
		assertEquals(Arrays.asList("399", "e", "v", "@sun", "eclip"), requests.get(0).subList(0, 5));
		assertEquals(Arrays.asList("n", "301", "e", "v"), requests.get(1).subList(0, 4));
	}

	@Test
	public void telnetReaderCopiesTheStream() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// start and join run the reader as a thread until the input ends; the output must match
		// byte for byte.
		TelnetReader reader = new TelnetReader(new ByteArrayInputStream("line one\nline two\n".getBytes()), out);
		reader.start();
		reader.join();
		assertEquals("line one\nline two\n", out.toString());
	}

	@Test
	public void shippedDataLoadsTheSolarSystem() {
		SolarSystem ss = new SolarSystem();
		ss.addTiltData(new Scanner(getClass().getResourceAsStream("/data/tilt.csv")));
		ss.loadJPLBodies(getClass().getResourceAsStream("/data/majorBodiesStandard.csv"));

		// The lookups with sun and EARTH are expected to find the bodies whatever the case.
		Body sun = (Body) ss.getObject("sun");
		Body earth = (Body) ss.getObject("EARTH");
		// Eleven objects, the Sun, the nine planets listed and the Moon, with the Moon under Earth
		// and the planets under the Sun.
		assertEquals(11, ss.simObjects.size());
		assertSame(earth, ss.getObject("Moon").parent);
		for (String planet : new String[] { "Mercury", "Venus", "Earth", "Mars", "Jupiter", "Saturn", "Uranus",
				"Neptune", "Pluto" })
			assertSame(sun, ss.getObject(planet).parent);

		// Earth's rotation axis is the pole tipped about x by 23.439291 degrees, so y is the sine
		// of that angle and z its cosine.
		double tilt = Math.toRadians(23.439291);
		assertEquals(Math.sin(tilt), earth.rotAxis.y, 1e-6);
		assertEquals(Math.cos(tilt), earth.rotAxis.z, 1e-6);

		// After an 86400 s step from Earth's own epoch, Earth's position should have turned about
		// 0.99 degrees, one day's share of a yearly circuit. Every object must end at the same
		// epoch.
		ss.setEpoch(earth.getEpoch());
		Vector before = earth.getPos();
		ss.update(86400);
		Vector after = earth.getPos();
		double cos = (before.x * after.x + before.y * after.y + before.z * after.z)
				/ (before.magnitude() * after.magnitude());
		assertEquals(0.99, Math.toDegrees(Math.acos(cos)), 0.05);
		for (SimObject o : ss.simObjects)
			assertEquals(earth.getEpoch(), o.getEpoch(), 0);
	}
}
