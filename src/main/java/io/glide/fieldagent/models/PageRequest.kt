/*
 * Names one page to fetch; DEFAULT asks for page 0 of 20.
 */
package io.glide.fieldagent.models

data class PageRequest(val number: Int, val size: Int) {

    companion object {

        val DEFAULT = PageRequest(number = 0, size = 20)
    }
}
