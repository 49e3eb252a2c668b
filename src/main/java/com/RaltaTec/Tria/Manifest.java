package com.RaltaTec.Tria;

/**
 * The {@code Manifest} from your {@code AndroidManifest.xml} file.
 */
public final class Manifest {
	/**
	 * Permission name constants, one per permission declared in the manifest.
	 */
	public static final class permission {
	    public static final java.lang.String C2D_MESSAGE = "com.SampleDev.Tria.permission.C2D_MESSAGE";
	}
}
