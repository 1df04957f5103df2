/*
 * Declares a class with no properties or methods, so its instances carry no data.
 */
package io.glide.fieldagent.models

class EmptyObject
