/*
 * Parses Horizons text output and converts it into the numbers the simulation uses. getEntry
 * returns the data line after the "$$SOE" marker. getFullEntry also scans the physical-properties
 * block for mass and radius and appends them to that line. getRawValues and getValues split such a
 * line into doubles, drop the second field, convert the Julian date with Time.jdToTAI and scale
 * the other values by 1000. rawToStandard applies the same conversions to whole files of
 * "id,name,…" rows.
 */
package com.melvitro.horizons;

import com.melvitro.physics.Time;
import com.melvitro.physics.Vector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HorizonsParser {
	
	/**
	 * Matches a decimal number with an optional one-digit power of ten such as "1.5 (10^3)".
	 */
	private static Pattern NUMBER_PATTERN = Pattern.compile("\\d+(\\.\\d+)?(\\s*\\(10\\^-?\\d\\))?");
	private static Pattern FACTOR_PATTERN = Pattern.compile("10\\^-?\\d+");

	public static String getEntry(String path) {
		String entry;
		try {
			Scanner scan = new Scanner(new File(path));
			entry = getEntry(scan);
			scan.close();
		} catch(FileNotFoundException e) {
			e.printStackTrace();
			entry = null;
		}
		return entry;
	}
	
	public static String getEntry(Scanner scan) {
		while(scan.hasNextLine()) {
			if(scan.nextLine().startsWith("$$SOE")) {
				return scan.nextLine();
			}
		}
		return null;
	}
	
	/**
	 * Works only on "label = value" lines. A label matching "mass" or "radius" takes its value
	 * from the next "="-split token. Only the first mass and the first radius found are kept.
	 * Example: "Mass x10^24 (kg)= 5.97  Radius = 6371" splits into three tokens. Token 0 gives
	 * mass 5.97, and the factor 1E24 comes from " x10^24 (kg)", so mass is 5.97e24. Token 1 holds
	 * "Radius", so radius becomes 6371.
	 */
	public static String getFullEntry(Scanner scan) {
		double mass = 0;
		double radius = 0;
		while(scan.hasNextLine()) {
			String line = scan.nextLine();
			if(line.matches("(?i).*physical.*")) {
				//search till end of physical properties
					while(true) {
						line = scan.nextLine();
						String[] tokens = line.split("=");
						if(tokens.length > 1) {
							for(int i=0; i<2; i++) {
								//get mass
								if(mass == 0 && tokens[i].matches("(?i).*mass.*")) {
									mass = parseNumber(tokens[i+1]);
									String massLabel = tokens[i].replaceAll("(?i).*mass", ""); //gm, kg, etc
									double factor = parseFactor(massLabel);
									if(!Double.isNaN(factor) && factor > 0) {
										mass *= factor;
									}
								}	
								//get radius
								else if(radius == 0 && tokens[i].matches("(?i).*radius.*")) {
									radius = parseNumber(tokens[i+1]);
								}
							}
						}
						// The properties block ends at a line of four or more asterisks, or at end
						// of input.
						if(line.matches("\\*{4,}") || !scan.hasNextLine()) break;
					}
			}
			else if(line.startsWith("$$SOE")) {
				// Mass and radius stay 0 when they were not found before the marker.
				return scan.nextLine() + "," + mass + "," + radius;
			}
		}
		return null;
	}
	
	/**
	 * Field 1 is skipped, so values has one less element than the fields: values[0] = field 0,
	 * values[k] = field k+1.
	 */
	public static double[] getRawValues(String entry) {
		String[] raw = entry.split(",");
		double[] values = new double[raw.length-1];
		values[0] = Double.parseDouble(raw[0]);
		for(int i=2; i<raw.length; i++) {
			values[i-1] = Double.parseDouble(raw[i]);
		}
		return values;
	}
	
	/**
	 * Result layout: [0] epoch converted from Julian date, [1..3] position, [4..6] velocity, all
	 * after the ×1000 scaling.
	 */
	public static double[] getValues(String entry) {
		double[] raw = getRawValues(entry);
		double[] values = new double[raw.length];
		values[0] = Time.jdToTAI(raw[0]);
		for(int i=1; i<values.length; i++) {
			values[i] = raw[i]*1000;
		}
		return values;
	}
	
	/**
	 * expects values already converted by getValues
	 */
	public static double getEpochFromValues(double[] values) {
		return values[0];
	}

	public static Vector getPosFromValues(double[] values) {
		return new Vector(values[1], values[2], values[3]);
	}
	
	public static Vector getVelFromValues(double[] values) {
		return new Vector(values[4], values[5], values[6]);
	}
	
	/**
	 * Example: "1.5 (10^3)" becomes "1.5E3" and gives 1500.0. Returns NaN when nothing matches or
	 * parsing fails.
	 */
	public static double parseNumber(String line) {
		double d = Double.NaN;
		Matcher m = NUMBER_PATTERN.matcher(line);
		if(m.find()) {
			String s = m.group(0).replaceAll("\\(10\\^", "E").replaceAll("\\)", "").replaceAll("\\s", "");
			try {
				d = Double.parseDouble(s);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			System.err.println("no match in \"" + line + "\"");
		}
		return d;
	}
	
	/**
	 * Example: "x10^24" gives 1E24. Returns NaN when no factor is present; getFullEntry then
	 * leaves the mass unscaled.
	 */
	public static double parseFactor(String line) {
		double factor;
		Matcher m = FACTOR_PATTERN.matcher(line);
		if(m.find()) {
			factor = Double.parseDouble(m.group(0).replace("10^", "1E"));
		} else {
			System.err.println("no match in \"" + line + "\"");
			factor = Double.NaN;
		}
		return factor;
	}
	
	/**
	 * converts a file of raw data to usable data
	 */
	public static void rawToStandard(String in, String out) {
		try {
			Scanner scan = new Scanner(new File(in));
			PrintStream print = new PrintStream(new File(out));
			while(scan.hasNextLine()) {
				// Row layout: id, name, Julian date, field 3, position 4–6, velocity 7–9, field
				// 10, mass 11, radius 12. MajorBodyLoader reads the same columns.
				String[] tokens = scan.nextLine().split(",");
				
				tokens[2] = String.valueOf(Time.jdToTAI(Double.parseDouble(tokens[2])));
				
				for(int i=4; i<=9; i++) {
					tokens[i] = String.valueOf(Double.parseDouble(tokens[i]) * 1000);
				}
				
				// Radius gets the same ×1000 scaling as the vectors; mass is left as is.
				tokens[12] = String.valueOf(Double.parseDouble(tokens[12]) * 1000);
				
				print.println(String.join(",", tokens));
			}
			scan.close();
			print.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		rawToStandard("res/majorBodies.csv", "res/majorBodiesStandard.csv");
	}
}
