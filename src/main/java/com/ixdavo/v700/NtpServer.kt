/*
 * Answers NTP requests on UDP port 10123 from one background thread. start binds serverSocket,
 * raises ok and launches NtpThread, which loops while ok and sends one server reply per request
 * received. stop clears ok and closes the socket, so a blocked receive throws and the loop ends
 * through catch and finally.
 */
package com.ixdavo.v700

import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import org.apache.commons.net.ntp.NtpV3Impl
import org.apache.commons.net.ntp.NtpV3Packet
import org.apache.commons.net.ntp.TimeStamp

object NtpServer {

    private var serverSocket: DatagramSocket? = null

    private var ok = false
    fun start(){
        utils.port123()
        val port = 10123
        try {
            // A bind failure is only printed; when serverSocket is then null the worker returns at
            // once.
            serverSocket = DatagramSocket(port)
            Log.d("NtpServer", "$serverSocket")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ok = true
        Log.d("NtpServer", "等待客户端连接... ")
        var t = NtpThread()
        val thread: Thread = Thread(t)
        thread.start()
    }

    fun stop(){
        ok = false
        serverSocket?.close()
    }

    class NtpThread : Runnable {

        @Override
        override fun run() {
            if (serverSocket == null)
                return;

            try {
                while (ok) {
                    Log.d("NtpServer", "run ")
                    val recMessage: NtpV3Packet = NtpV3Impl()
                    val receivePacket: DatagramPacket = recMessage.datagramPacket
                    serverSocket?.receive(receivePacket)
                    // Stamped right after receive returns, as close as possible to the request's
                    // arrival.
                    val receive = TimeStamp.getCurrentTime()
                    val address = receivePacket.address
                    val port = receivePacket.port
                    Log.d("NtpServer", "address $address port $port ")

                    println("NtpServer:${recMessage}")
                    println("NtpServer:${recMessage.getOriginateTimeStamp().toDateString()}")

                    val message: NtpV3Packet = NtpV3Impl()
                    // Mode 4 marks a server reply in NTP.
                    message.setMode(4)
                    message.setVersion(3)
                    // Stratum 0 is a kiss-o'-death to clients: answer as a primary server whose clock
                    // (the reference time) is current.
                    message.setStratum(1)
                    val sendPacket = message.datagramPacket
                    sendPacket.setAddress(address)
                    sendPacket.setPort(port)
                    // Echoing the client's transmit time lets the client pair the reply with its
                    // request and compute round-trip delay.
                    message.setOriginateTimeStamp(recMessage.getTransmitTimeStamp())
                    message.setReceiveTimeStamp(receive)
                    message.setReferenceTime(receive)
                    // Taken last, just before sending, so the client's delay excludes time spent
                    // building the reply.
                    val now = TimeStamp.getCurrentTime()
                    message.setTransmitTime(now)
                    serverSocket?.send(sendPacket)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                Log.d("NtpServer", "finally ")
                try {
                    serverSocket?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

        }
    }
}
