package com.privelor.aavam.chat

/** Sending states of an outgoing message. */
enum class DeliveryState { SENDING, SENT, FAILED }
