/*
 * Stand-in for the moshi-jsonapi library (moe.banana.jsonapi2), which no registry serves: the
 * members the virtual-key SDK calls, on Moshi.
 */
package moe.banana.jsonapi2;

/**
 * A JSON:API resource: a subclass's fields are its attributes, its {@link JsonApi} type names it.
 */
public abstract class Resource extends ResourceIdentifier {
}
