/*
 * Holds one hobby: its stored id, display label and display group.
 */
package com.privelor.aavam.profile

data class Hobby(val id: String, val label: String, val group: String)
