#!/bin/sh
# Made the test certificates once with openssl (run in this folder); keys are PKCS#8.
set -e
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 36500 -subj "/CN=Test CA"
printf 'basicConstraints=CA:FALSE\nsubjectKeyIdentifier=hash\n' > ext.cnf
openssl req -newkey rsa:2048 -nodes -keyout rsa.key -out rsa.csr -subj "/CN=RSA End Entity"
openssl x509 -req -in rsa.csr -CA ca.pem -CAkey ca.key -set_serial 2 -days 36500 -extfile ext.cnf -out rsa.pem
openssl genpkey -genparam -algorithm DSA -pkeyopt dsa_paramgen_bits:1024 -pkeyopt dsa_paramgen_q_bits:160 -out dsa.param
openssl genpkey -paramfile dsa.param -out dsa.key
openssl req -new -key dsa.key -out dsa.csr -subj "/CN=DSA End Entity"
openssl x509 -req -in dsa.csr -CA ca.pem -CAkey ca.key -set_serial 3 -days 36500 -extfile ext.cnf -out dsa.pem
mkdir -p db && : > db/index && echo 01 > db/crlnumber
printf '[ca]\ndefault_ca=c\n[c]\ndatabase=db/index\ncrlnumber=db/crlnumber\ndefault_md=sha256\ndefault_crl_days=36500\n' > ca.cnf
openssl ca -config ca.cnf -gencrl -keyfile ca.key -cert ca.pem -out ca.crl.pem
openssl crl -in ca.crl.pem -outform DER -out ca.crl
rm -rf ca.crl.pem rsa.csr dsa.csr dsa.param ext.cnf ca.cnf db
# Messages made by openssl for the library to read (in.txt holds "openssl signed this" and a newline):
# openssl cms -sign -binary [-stream] -nodetach -md sha256 [-keyid] -in in.txt -signer rsa.pem -inkey rsa.key -outform DER -out openssl-signed[-stream|-keyid].der
# openssl cms -encrypt -binary -aes256 -recip rsa.pem -in in.txt -outform DER -out openssl-enveloped.der
# openssl cms -encrypt -binary -aes128 -secretkey 000102030405060708090a0b0c0d0e0f -secretkeyid 0a0b0c -in in.txt -outform DER -out openssl-enveloped-kek.der
# openssl cms -encrypt -binary -stream -aes128 -recip rsa.pem -in in.txt -outform DER -out openssl-enveloped-stream.der
# openssl cms -EncryptedData_encrypt -binary -aes128 -secretkey 000102030405060708090a0b0c0d0e0f -in in.txt -outform DER -out openssl-encrypted.der
