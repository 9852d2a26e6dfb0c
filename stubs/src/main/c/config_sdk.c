/* Stand-in for the maker's libconfig-sdk.so: ConfigManager loads it after liblng_config; all natives are in lng_config.c, so this library is empty. */
