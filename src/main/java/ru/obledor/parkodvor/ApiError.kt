/*
 * Exception that carries an integer status code alongside its message text.
 */
package ru.obledor.parkodvor

class ApiError(val status: Int, message: String) : Exception(message)
