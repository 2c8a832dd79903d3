#!/usr/bin/env bash
# Stand-in for the system's default printer: CUPS with a cups-pdf printer from Debian's packages,
# made the default. The JDK prints through lpr; printed pages land as PDF files in ~/PDF.
set -euo pipefail

if ! command -v cupsd >/dev/null || ! command -v lpr >/dev/null || [ ! -e /usr/lib/cups/backend/cups-pdf ]
then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq cups printer-driver-cups-pdf cups-bsd
fi

pgrep -x cupsd >/dev/null || cupsd
for i in $(seq 1 20)
do
	lpstat -r 2>/dev/null | grep -q "is running" && break
	sleep 0.5
done

lpadmin -p PDF -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d PDF
lpstat -d
