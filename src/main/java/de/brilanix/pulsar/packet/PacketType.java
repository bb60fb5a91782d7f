package de.brilanix.pulsar.packet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Optional stable logical id used to derive the wire packet id.
 *
 * <p>Without this annotation Pulsar uses the packet class name.</p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PacketType {
	/**
	 * Trimmed and hashed into the wire id. Both peers must use the same value, and a blank value
	 * is rejected at registration.
	 */
	String value();
}
