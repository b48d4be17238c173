package com.lorvenor.dcc.controller.dccTaskManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlin.time.Duration.Companion.milliseconds

/**
 * Kontext pro vykonávání sekvencí v [DccTaskManager].
 *
 * Poskytuje metody pro odesílání dat, čekání na odpovědi, zpoždění a volání dalších sekvencí.
 * Uchovává stav, například zda je zapnuto RailCom, adresa nebo režim dekodéru.
 *
 * @property sendFn Funkce pro odesílání dat (ByteArray).
 * @property responseFlow Sdílený tok zpráv [Message].
 */
class SequenceContext(
    private val sendFn: (ByteArray) -> Unit, // funkce pro odesílání dat na sběrnici
    internal val responseFlow: SharedFlow<Message> // sdílený datový tok zpráv přijatých z dekodérů
) {

    /**
     * Příznak, zda je zapnuto RailCom.
     */
    var railCom = false

    /**
     * Adresa aktuálního dekodéru, nebo `null`, pokud žádná nebyla nastavena.
     */
    var address: Int? = null

    /**
     * Režim aktuálního dekodéru - operační (výchozí) nebo servisní.
     * @see DecoderMode
     */
    var mode: DecoderMode = DecoderMode.OPERATIONAL

    /**
     * Režimy dekodéru.
     */
    enum class DecoderMode {
        /** Operační režim (standardní). */
        OPERATIONAL,
        /** Servisní režim (pro programování, konfiguraci, atd.). */
        SERVICE
    }

    /**
     * Sestaví z [dccBits] USB příkaz, odešle jej a při zapnutém [railCom] čeká na odpověď typu [Message.RailCom].
     *
     * @param dccBits DCC pulzy pro odeslání na sběrnici.
     * @param railCom Nastavení zachycení odpovědi dekodéru pomocí
     * RailCom (výchozí je `false`).
     * @return Odpověď dekodéru typu [Message.RailCom], nebo `null` při vypršení času či vypnutém RailCom.
     * @see send
     * @see Message.RailCom
     */
    suspend fun usbV1RequestFromDccBits(dccBits: BooleanArray, railCom: Boolean = false): Message? {
        // The railCom parameter shadows the railCom property, so only the argument decides whether
        // the command asks for and awaits a RailCom reply.
        val data = usbCmdV1FromDccBits(dccBits, railCom)
        if (railCom) {
            // Other message types are ignored; without a RailCom reply within 1000 ms the result
            // is null.
            return sendAndWait(data, timeoutMs = 1000) { it is Message.RailCom }
        }
        send(data)
        return null
    }

    /**
     * Odešle data [data] aniž by čekal na odpověď.
     *
     * @param data Data k odeslání na sběrnici.
     * @see sendAndWait
     */
    suspend fun send(data: ByteArray) {
        sendFn(data)
    }

    /**
     * Odesílá data [data] a čeká na odpověď, která vyhovuje podmínce [predicate].
     * Vyčkává do doby uplynutí času [timeoutMs].
     *
     * @param data Data k odeslání na sběrnici.
     * @param timeoutMs Časový limit čekání na odpověď, výchozí je 1000 ms.
     * @param predicate Funkce určující, zda je odpověď platná.
     * @return Požadovaná zpráva splňující [predicate], nebo null, pokud vypršel timeout.
     * @see send
     */
    suspend fun sendAndWait(
        data: ByteArray,
        timeoutMs: Long = 1000,
        predicate: (Message) -> Boolean = { true }
    ): Message? {
        // The timeout covers both sending and waiting; when it expires the listener job, launched
        // in this block's context, is cancelled too, and null is returned.
        return withTimeoutOrNull(timeoutMs.milliseconds) {
            val deferred = CompletableDeferred<Message>()
            // The listener is launched before sendFn is called, because a reply is only seen once
            // first has subscribed to responseFlow.
            val job = CoroutineScope(coroutineContext).launch(start = CoroutineStart.UNDISPATCHED) {
                // Takes the first matching message; the default predicate accepts any message.
                val msg = responseFlow.first { predicate(it) }
                deferred.complete(msg)
            }
            sendFn(data)
            val result = deferred.await()
            job.cancel()
            result
        }
    }

    /**
     * Počká daný počet milisekund.
     * @param ms Doba čekání v milisekundách.
     */
    suspend fun delay(ms: Long) {
        // This resolves to the kotlinx.coroutines Duration overload, not back to this Long
        // function.
        delay(ms.milliseconds)
    }

    /**
     * Spustí sekvenci [sequence] s tímto kontextem jako příjemcem a vrátí její výsledek.
     * @param sequence DCC sekvence.
     */
    suspend fun <T> call(sequence: suspend SequenceContext.() -> T): T = this.sequence()

}
