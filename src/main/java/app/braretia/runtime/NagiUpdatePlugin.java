/*
 * Registers a Capacitor plugin named NagiUpdate with no methods of its own.
 */
package app.braretia.runtime;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NagiUpdate")
public class NagiUpdatePlugin extends Plugin {}
