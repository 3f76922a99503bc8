package lansaza.android.app.core

import privaza.android.baselib.model.ConfigModel

/** The cart screen's configuration (as GetConfigHandler reads it). */
class CartSettings(val config: ConfigModel)
