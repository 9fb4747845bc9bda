/*
 * Turns a text script into a Mission by building maneuver objects through reflection. Each line
 * starting with "maneuver" has the form "maneuver Type:a,b,c". Type names a class in the maneuver
 * package, and the comma-separated values become constructor arguments. convert() turns each text
 * value into the matching parameter type, looking up named objects in the shared SolarSystem.
 * Other lines are ignored. A bad type name, a missing constructor of matching arity or a failed
 * construction ends parsing with IllegalArgumentException.
 */
package com.melvitro;

import com.melvitro.physics.SolarSystem;
import com.melvitro.physics.simobject.Body;
import com.melvitro.physics.simobject.Ship;
import com.melvitro.physics.simobject.SimObject;
import com.melvitro.plans.Mission;
import com.melvitro.plans.maneuver.Maneuver;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Scanner;

public class ScriptLoader {
	
	private SolarSystem solarSystem;

	public ScriptLoader(SolarSystem solarSystem) {
		this.solarSystem = solarSystem;
	}
	
	public Mission getMission(Scanner script) {
		Mission mission = new Mission();
		while(script.hasNextLine()) {
			String line = script.nextLine();
			if(line.startsWith("maneuver")) {
				// Example: "maneuver Burn:12.5,probe" gives typeName "Burn" and args
				// ["12.5","probe"]. Only the text after the first space is used.
				String[] maneuverStuff = line.split(" ")[1].split(":");
				String typeName = maneuverStuff[0];
				String totalArgs = maneuverStuff[1];
				String[] args = totalArgs.split(",");
				Class<?> type = null;
				try {
					type = Class.forName("com.melvitro.plans.maneuver." + typeName);
				} catch(ClassNotFoundException e) {
					e.printStackTrace();
					throw new IllegalArgumentException(e);
				}
				
				// pick the first constructor whose parameter count matches the arguments
				Constructor<?>[] constructors = type.getConstructors();
				Constructor<?> constructor = constructors[0];
				Class<?>[] paramTypes = constructors[0].getParameterTypes();
				int j=0;
				// Only the parameter count is compared, not the types. Java does not fix the order
				// of getConstructors(), so when two constructors share an arity, which one is
				// picked is not fixed.
				while(paramTypes.length != args.length && j<constructors.length-1) {
					j++;
					constructor = type.getConstructors()[j];
					paramTypes = constructor.getParameterTypes();
				}
				if(paramTypes.length != args.length) {
					System.err.println("No constructor of \"" + typeName + "\" has " + args.length + " parameters");
					throw new IllegalArgumentException();
				}
				
				Object[] params = new Object[args.length];
				
				for(int i=0; i<args.length; i++) {
					// Values are converted against the chosen constructor's declared parameter
					// types, position by position.
					params[i] = convert(paramTypes[i], args[i]);
				}
				
				try {
					Maneuver m = (Maneuver)constructor.newInstance(params);
					
					// Maneuvers are added in script order.
					mission.add(m);
				} catch (InstantiationException
						| IllegalAccessException
						| IllegalArgumentException 
						| InvocationTargetException e) {
					e.printStackTrace();
					throw new IllegalArgumentException(e);
				}
			}
		}
		return mission;
	}
	
	/**
	 * Maps one script value to a constructor parameter type: primitives are parsed from text, and
	 * simulation types are looked up by name in the solar system. Any other type gets the raw
	 * string.
	 */
	private Object convert(Class<?> type, String arg) {
		Object o;
		if(type == double.class)
			o = Double.parseDouble(arg);
		else if(type == int.class)
			o = Integer.parseInt(arg);
		else if(type == boolean.class)
			o = Boolean.parseBoolean(arg);
		else if(type == Ship.class) {
			o = (Ship) solarSystem.getObject(arg);
		} else if(type == Body.class) {
			o = (Body) solarSystem.getObject(arg);
		} else if(type == SimObject.class) {
			SimObject ob = solarSystem.getObject(arg);
			if(ob != null) {
				o = ob;
			} else {
				System.err.println(arg + " not found");
				throw new IllegalArgumentException();
			}
		} else {
			o = arg;
		}
		return o;
	}

}
