package com.ixdavo.api

/** A request parameter is missing or of the wrong type; ApiDevent.execute answers it with REQ_ERROR and this message. */
class ApiParamException(message: String) : RuntimeException(message)
