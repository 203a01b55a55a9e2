#!/bin/sh
# Starts the bot in this folder: java -jar with the settings file given (bot.properties when none).
# The captcha font is read from seguiemj.ttf; Debian's Symbola (fonts-symbola) stands in for it.
cd "$(dirname "$0")" || exit 1
[ -f seguiemj.ttf ] || cp /usr/share/fonts/truetype/ancient-scripts/Symbola_hint.ttf seguiemj.ttf
exec java -jar target/airdrop-bot-1.0.jar "$@"
