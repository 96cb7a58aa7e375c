/*
 * Pairs an item with a long value, builds these pairs from the smartphone config, and sends lists
 * of them to the client. fromConfig turns the config's string-keyed map into entries in the map's
 * iteration order. It logs and skips any key that does not parse or that resolves to air. valueOf
 * matches items by identity and returns the value of the first match, or 0 when nothing matches;
 * callers treat a value of 0 or less as "not currency".
 */
package nl.zendelia.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import nl.zendelia.ZendeLia;
import nl.zendelia.config.SmartphoneConfig;

/** A currency item and its value; config carries the same shape but with a string id. */
public record CurrencyEntry(Item item, long value) {
	/**
	 * Items are written as registry references and values as variable-length longs, so the client
	 * resolves them to its own Item instances.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CurrencyEntry> CODEC = StreamCodec.composite(
			ByteBufCodecs.registry(Registries.ITEM), CurrencyEntry::item,
			ByteBufCodecs.VAR_LONG, CurrencyEntry::value,
			CurrencyEntry::new);

	public static final StreamCodec<RegistryFriendlyByteBuf, List<CurrencyEntry>> LIST_CODEC = CODEC.apply(ByteBufCodecs.list());

	public static List<CurrencyEntry> fromConfig() {
		List<CurrencyEntry> out = new ArrayList<>();
		for (Map.Entry<String, Long> e : SmartphoneConfig.get().currency.entrySet()) {
			Identifier id = Identifier.tryParse(e.getKey());
			// A malformed id is mapped to AIR so that it reaches the same unknown-item warning
			// below.
			Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(id);
			if (item == null || item == Items.AIR) {
				ZendeLia.LOGGER.warn("Unknown currency item '{}' in config/smartphone.json", e.getKey());
				continue;
			}
			// Values are kept exactly as configured, including zero or negative ones, which the
			// ATM's deposit checks reject.
			out.add(new CurrencyEntry(item, e.getValue()));
		}
		return out;
	}

	public static long valueOf(List<CurrencyEntry> currencies, Item item) {
		for (CurrencyEntry c : currencies) {
			if (c.item() == item) {
				return c.value();
			}
		}
		return 0;
	}
}
