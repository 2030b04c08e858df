package com.talberix.vpn

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.StringIterator

/** libbox iterator over a list of strings. */
class StringList(list: List<String>) : StringIterator {
    private val items = list.iterator()

    override fun hasNext(): Boolean = items.hasNext()

    override fun next(): String = items.next()
}

/** libbox iterator over a list of network interfaces. */
class NetworkInterfaceList(list: List<NetworkInterface>) : NetworkInterfaceIterator {
    private val items = list.iterator()

    override fun hasNext(): Boolean = items.hasNext()

    override fun next(): NetworkInterface = items.next()
}
