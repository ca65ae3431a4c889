package org.jalrenor.storage.binstore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a binary provider type; the manager gives each provider of the chain this name as its id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BinaryProviderClassInfo {

    /**
     * RUNTIME retention keeps this value readable by reflection while the program runs.
     */
    String nativeName();
}
