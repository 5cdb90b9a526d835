package com.syviro

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

/**
 * Subclasses and serializers pair up by position, so a new PlayerState subtype needs an entry in
 * both arrays at the same index.
 */
internal object PlayerStateCompanionCachedSerializerDelegateClosure : () -> KSerializer<Any> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): KSerializer<Any> = SealedClassSerializer(
        "com.syviro.PlayerState",
        PlayerState::class,
        arrayOf(
            PlayerState.Buffering::class,
            PlayerState.Error::class,
            PlayerState.Initialize::class,
            PlayerState.Offline::class,
            PlayerState.Online::class
        ),
        arrayOf(
            PlayerState.Buffering.serializer(),
            PlayerState.Error.serializer(),
            PlayerState.Initialize.serializer(),
            PlayerState.Offline.serializer(),
            PlayerState.Online.serializer()
        )
    ) as KSerializer<Any>
}
