/*
 * Registers a Capacitor plugin named NagiCredentialStore with no methods of its own.
 */
package app.braretia.runtime;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NagiCredentialStore")
public class NagiCredentialStorePlugin extends Plugin {}
