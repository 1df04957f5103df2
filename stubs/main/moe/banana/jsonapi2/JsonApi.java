/*
 * Stand-in for the moshi-jsonapi library (moe.banana.jsonapi2), which no registry serves: the
 * members the virtual-key SDK calls, on Moshi.
 */
package moe.banana.jsonapi2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The JSON:API "type" of a resource class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonApi {
    String type();
}
