/*
 * Names each settings screen; the constants carry no data, so only identity and declaration order
 * set them apart.
 */
package dev.rennelia.zedsecure.ui.settings

enum class SettingsPage {
	Root,
	Ui,
	Vpn,
	Core,
	Routing,
	PerApp,
	Mux,
	Fragment,
	Observatory,
	Advanced,
	Mode,
	Assets,
	SingBox,
	DnsProtocols,
	Tor,
	TorBridges,
	Ssh,
	Support,
	SpeedTest,
	Map,
	Privacy,
	Monitor,
	Ai,
	AiChat,
	NavBar,
	DnsScanner,
	About
}
