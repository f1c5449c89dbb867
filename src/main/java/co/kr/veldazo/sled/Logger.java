package co.kr.veldazo.sled;

/**
 * The same logger as Log2 under the name some of SerProtocol's parts use.
 */
class Logger extends Log2 {
}
