/*
 * Defines a module-internal HttpClient subclass that passes false to its base constructor.
 */
package com.zenrimex.core

import com.zenrimex.utilities.HttpClient

internal class PreviewHttpClient : HttpClient(false)
